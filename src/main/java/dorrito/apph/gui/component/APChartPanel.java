/*
 * Paints an interactive overlay on top of a JFreeChart plot. It draws vertical frequency markers
 * and horizontal level lines, and on phase-noise panels it adds draggable info boxes for DUT data,
 * statistics, markers and spurs, plus header toggle buttons, a footer stamp and a pulse overlay.
 * Callers push data through the setters, which store it in fields and call updateUI to get a
 * repaint. paintComponent draws the chart and then drawAdditionalStuff, which also recomputes the
 * plot geometry that the mouse listeners use for hit testing and dragging, so clicks are judged
 * against the layout of the last paint. Visibility changes made with the mouse are written back
 * into the parent PlotPanel's plot config.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.data.Marker2;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Spur;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.ui.RectangleInsets;

public class APChartPanel extends ChartPanel implements PrintingChartPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Horizontal level lines. Like markers and spurList this is a synchronized list, and painting
	 * iterates it inside a block holding the list's lock so a setter on another thread can't
	 * change it mid-loop.
	 */
	private final List<Marker2> hMarkers;
	/**
	 * Vertical frequency markers. setMarkers replaces them under the list's lock, and both the
	 * plot drawing and the marker-list box read them.
	 */
	private final List<Marker> markers;
	/**
	 * Spurs in display order: entry i is labelled i + 1, both in the spur box and at the spur's
	 * point on the plot.
	 */
	private final List<Spur> spurList;

	/**
	 * Visibility flags for the statistics and DUT info boxes. Header buttons and close crosses
	 * toggle them, and each mouse change is copied into the parent plot config.
	 */
	private boolean showStatistics;
	private boolean showBasicInformation;

	/**
	 * Values shown in the statistics box. setJitter stores them and getJitter reads them back.
	 */
	private double jitter, pmRad, fm;

	/**
	 * True only after setJitter received a dataset name with data. It chooses between the five
	 * statistics rows and the "no data" line, and it makes getJitterFrequency return fC instead of
	 * -1.
	 */
	private boolean jitterData;

	/**
	 * fC is written by both setJitter and setDataInformation, so the DUT info box and
	 * getJitterFrequency show whichever was set last.
	 */
	private double intPhn, fC;
	private double beatPower;
	/**
	 * Tint for the overlay boxes. It takes the colour passed to setJitter and falls back to white
	 * when no dataset name is given.
	 */
	private Color c;
	private String dataName;

	/**
	 * Markers drawn with the wide stroke and the full-size arrow head.
	 */
	private final Set<Marker> selMark;

	private boolean showMarkerList = false;
	private boolean showSpurList;

	/**
	 * Fixed at construction. When false, only markers and level lines are painted and none of the
	 * embedded Swing controls are created.
	 */
	private final boolean phaseNoisePlot;
	
	private final PlotPanel plotPanel;

	/**
	 * Rectangle for an overlay box or a header button. x and y are offsets from the inner plot
	 * corner (plotX, plotY), not component pixels, so stored positions keep their meaning across
	 * resizes. getX and getY turn them into pixels using the geometry of the most recent paint.
	 */
	private class Window {
		public int x, y, w, h;

		public boolean hover, hoverClose;
		private final boolean snap;

		/**
		 * Snapping form, used for the draggable boxes.
		 */
		public Window(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			hoverClose = hover = false;
			snap = true;
		}

		/**
		 * Header buttons pass snap false: their negative y puts them above the plot, and clamping
		 * would pull them back inside it.
		 */
		public Window(int x, int y, int w, int h, boolean snap) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			hoverClose = hover = false;
			this.snap = snap;
		}

		/**
		 * With snapping, the offset is clamped into [0, plotW - w]. For example, plotX 70, plotW
		 * 780, w 280 and x 5000 give 70 + min(5000, 500) = 570, so the box sits against the right
		 * edge. The min is applied last, so a plot narrower than the box yields a negative offset.
		 */
		public int getX() {
			if (snap)
				return plotX + Math.min(Math.max(x, 0), plotW - w);
			else
				return plotX + x;
		}

		/**
		 * Same clamping vertically, against plotH - h.
		 */
		public int getY() {
			if (snap)
				return plotY + Math.min(Math.max(y, 0), plotH - h);
			else
				return plotY + y;
		}

		/**
		 * Hit box of the close cross that drawWindow draws, closeWindowOffset in from the
		 * top-right corner. It is widened by a 5-pixel margin on every side so the 5-pixel cross
		 * is easier to hit.
		 */
		private boolean isAtClose(int x, int y) {
			int m = 5;
			final int cX = (int) (getX() + this.w - closeWindowOffset - closeWindowSize / 2.);
			final int cY = (int) (getY() + closeWindowOffset - closeWindowSize / 2.);
			if (x + m > cX && x - m < cX + closeWindowSize && y + m > cY && y - m < cY + closeWindowSize)
				return true;
			else
				return false;
		}

		/**
		 * The inequalities are strict, so the edge pixels don't count. A box with negative height,
		 * which every hidden box gets at paint (h = -10), can never be hit and so can't be
		 * dragged.
		 */
		private boolean isAtWindow(int x, int y) {
			final int cX = getX();
			final int cY = getY();
			if (x > cX && x < cX + this.w && y > cY && y < cY + this.h)
				return true;
			else
				return false;
		}

		/**
		 * Refreshes both hover flags. The motion listener compares them before and after the call
		 * to decide whether to repaint.
		 */
		public void updateHover(int x, int y) {
			final int wX = getX();
			final int wY = getY();
			this.hover = (x > wX && x < wX + this.w && y > wY && y < wY + this.h);
			hoverClose = isAtClose(x, y);
		}

		public boolean clickClose(int x, int y) {
			return isAtClose(x, y);
		}

		public boolean click(int x, int y) {
			return isAtWindow(x, y);
		}

	}

	/**
	 * Font size for overlay text. setBaseFontSize also applies it to the registered Swing
	 * controls.
	 */
	private float baseFontSize = 10f;
	/**
	 * Inner plot rectangle: the data area shrunk by borderX and borderY on each side.
	 * drawAdditionalStuff recomputes it on every paint, and Window uses it for clamping and hit
	 * tests. It is all zeros until the first paint.
	 */
	private int plotX = 0, plotY = 0, plotH = 0, plotW = 0;
	private static final int borderX = 10, borderY = 10;
	private static final int WINDOW_WIDTH = 280;
	/**
	 * An x of 5000 stands for "far right": clamping in getX and at paint pulls it to plotW -
	 * WINDOW_WIDTH. The initial y values stack the boxes vertically.
	 */
	private final Window winInfo = new Window(5000, 0, WINDOW_WIDTH, 100);
	private final Window winSpur = new Window(5000, 115, WINDOW_WIDTH, 100);
	private final Window winMark = new Window(5000, 230, WINDOW_WIDTH, 100);
	private final Window winJitt = new Window(5000, 330, WINDOW_WIDTH, 100);
	/**
	 * The header buttons' x and y are recomputed on every paint, so these constructor values only
	 * matter before the first paint.
	 */
	private final Window buttonInfo = new Window(5000, -15, 60, 16, false);
	private final Window buttonSpur = new Window(5000, -15, 60, 16, false);
	private final Window buttonMark = new Window(5000, -15, 60, 16, false);
	private final Window buttonStat = new Window(5000, -15, 60, 16, false);
	private final Window buttonReset = new Window(5000, -15, 100, 16, false);
	private final Window buttonSettings = new Window(5000, -15, 100, 16, false);
	
	/**
	 * Opens the owning PlotPanel's plot configuration dialog; the Settings header button calls it.
	 */
	protected void showSettings() {
		this.plotPanel.showPlotConfigDialog();
		
	}

	/**
	 * Sends every box to the right edge (10000 is clamped to plotW - w) and stacks them top-down
	 * as info, markers, spurs, statistics, each borderY below the previous one. Heights come from
	 * the last paint, so a hidden box (h -10) lets the next one move up. For example, info with h
	 * 119 puts the marker box at y 129; hidden info puts it at 0.
	 */
	protected void resetWindowPositions() {
		final int max = 10000;
		winInfo.x = winJitt.x = winMark.x = winSpur.x = max;
		winInfo.y = 0;
		winMark.y = winInfo.y + winInfo.h + borderY;
		winSpur.y = winMark.y + winMark.h + borderY;
		winJitt.y = winSpur.y + winSpur.h + borderY;
	}



	/**
	 * Click handling for the overlay: close crosses and header buttons change the visibility
	 * flags, and a release ends any box drag.
	 */
	private final MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			// Ends a box drag and gives zooming back to the chart, which mouseDragged turned off
			// when the drag started.
			selWin = null;

			setDomainZoomable(true);
			setRangeZoomable(true);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			boolean changed = false;

			final int x = e.getX();
			final int y = e.getY();

			// A visible box is hidden when the press lands on its close cross. The && keeps a
			// hidden box hidden, because its cross area can still match the click. All close
			// checks run before the button toggles below.
			boolean temp = showBasicInformation;
			showBasicInformation = showBasicInformation && !winInfo.clickClose(x, y);
			plotPanel.parentPlotConfig().showBasicInfo = showBasicInformation;
			changed |= temp != showBasicInformation;

			temp = showSpurList;
			showSpurList = showSpurList && !winSpur.clickClose(x, y);
			plotPanel.parentPlotConfig().showSpurList = showSpurList;
			changed |= temp != showSpurList;
			
			temp = showMarkerList;
			showMarkerList = showMarkerList && !winMark.clickClose(x, y);
			plotPanel.parentPlotConfig().showMarkerList = showMarkerList;
			changed |= temp != showMarkerList;

			temp = showStatistics;
			showStatistics = showStatistics && !winJitt.clickClose(x, y);
			plotPanel.parentPlotConfig().showStatistics = showStatistics;
			changed |= temp != showStatistics;

			// Each header button flips its box's visibility and stores the new flag in the plot
			// config.
			if (buttonInfo.click(x, y)) {
				showBasicInformation = !showBasicInformation;
				plotPanel.parentPlotConfig().showBasicInfo = showBasicInformation;
				changed = true;
			}
			if (buttonSpur.click(x, y)) {
				showSpurList = !showSpurList;
				plotPanel.parentPlotConfig().showSpurList = showSpurList;
				changed = true;
			}
			if (buttonMark.click(x, y)) {
				showMarkerList = !showMarkerList;
				plotPanel.parentPlotConfig().showMarkerList = showMarkerList;
				changed = true;
			}
			if (buttonStat.click(x, y)) {
				showStatistics = !showStatistics;
				plotPanel.parentPlotConfig().showStatistics = showStatistics;
				changed = true;
			}
			// Reset and Settings don't set changed, so the reset positions appear at the next
			// repaint.
			if (buttonReset.click(x, y))
				resetWindowPositions();
			if (buttonSettings.click(x, y))
				showSettings();

			// Repaints only when a visibility flag actually changed.
			if (changed)
				updateUI();
		}
	};



	/**
	 * The box being dragged, or null. mouseDragged sets it and mouseReleased clears it. While it
	 * is set, drawAdditionalStuff pushes it off the other visible boxes.
	 */
	public Window selWin = null;
	private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
		// Offset from the cursor to the dragged box's origin, captured when the drag starts, so
		// the box follows the cursor instead of jumping its corner to it.
		private int dx = 0, dy = 0;

		@Override
		public void mouseMoved(MouseEvent e) {
			boolean changed = false;
			final int x = e.getX();
			final int y = e.getY();

			// The buttons are included so they highlight on hover. Any change in a hover flag
			// triggers a single repaint after the loop.
			List<Window> l = Arrays.asList(winInfo, winSpur, winMark, winJitt, buttonInfo, buttonStat, buttonMark, buttonSpur,
					buttonReset, buttonSettings);
			for (Window w : l) {
				final boolean temp = w.hover;
				final boolean tempClose = w.hoverClose;
				w.updateHover(x, y);
				changed |= (temp != w.hover || tempClose != w.hoverClose);
			}

			if (changed)
				updateUI();

		}

		@Override
		public void mouseDragged(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();

			// A drag starts moving a box only when no plot marker is selected for moving and no
			// box is already held. The first box under the cursor, in this order, wins.
			if (plotPanel.currentlySelectedMarker == null && selWin == null) {
				List<Window> l = Arrays.asList(winInfo, winSpur, winMark, winJitt);
				for (Window w : l) {
					if (w.isAtWindow(x, y)) {
						selWin = w;
						dx = selWin.x - x;
						dy = selWin.y - y;
						// With chart zoom off, the same drag doesn't also draw a zoom rectangle.
						setDomainZoomable(false);
						setRangeZoomable(false);
						break;
					}
				}
			}

			// The stored offsets can run past the plot edges during the drag; clamping happens at
			// paint.
			if (selWin != null) {
				selWin.x = x + dx;
				selWin.y = y + dy;
				updateUI();
			}
		}

	};

	/**
	 * Controls whose font follows setBaseFontSize.
	 */
	List<Component> componentList = new ArrayList<Component>();

	public APChartPanel(PlotPanel plotPanel, JFreeChart chart, boolean phaseNoisePlot) {
		super(chart);

		// Sets a 10-pixel gap between the data area and the axes on the top side, with no gap on
		// the other sides.
		chart.getXYPlot().setAxisOffset(new RectangleInsets(10, 0, 0, 0));

		this.plotPanel = plotPanel;

		this.phaseNoisePlot = phaseNoisePlot;

		hMarkers = Collections.synchronizedList(new ArrayList<Marker2>());
		markers = Collections.synchronizedList(new ArrayList<Marker>());
		spurList = Collections.synchronizedList(new ArrayList<Spur>());

		showStatistics = false;

		jitterData = false;
		jitter = 0;
		intPhn = 0;
		pmRad = 0;
		fm = 0;
		fC = 0;

		c = new Color(1f, 1f, 1f);
		dataName = "";

		selMark = new HashSet<Marker>();

		if (this.phaseNoisePlot) {
			// With no layout manager, nothing positions the embedded panels automatically.
			// drawAdditionalStuff places them with setBounds on every paint, and adds or removes
			// them as their boxes show or hide.
			setLayout(null);

			jitterRangePanel = new JPanel();
			JLabel lab = new JLabel(" - ");
			JLabel tagLab = new JLabel("Range:");
			lab.setFont(new Font(null, Font.PLAIN, 10));
			componentList.add(lab);
			componentList.add(tagLab);
			tagLab.setFont(lab.getFont());

			lab.setForeground(new Color(0, 0, 0, (float) 0.6));
			tagLab.setForeground(new Color(0, 0, 0, (float) 0.6));

			lab.setOpaque(false);
			lab.setHorizontalAlignment(SwingConstants.CENTER);

			jitterRangePanel.setOpaque(false);
			jitterRangePanel.setLayout(new MigLayout("insets 0", "", ""));

			jitterRangePanel.add(tagLab, "");
			// getJitterRangeFields builds the fields on its first call and returns the same pair
			// afterwards, so both calls here use one array.
			jitterRangePanel.add(getJitterRangeFields()[0], "w 80!");
			jitterRangePanel.add(lab, "");
			jitterRangePanel.add(getJitterRangeFields()[1], "w 80!");

			spurUnitsPanel = new JPanel();
			JLabel spurTagLab = new JLabel("Unit");
			spurTagLab.setFont(new Font(null, Font.PLAIN, 10));
			spurTagLab.setForeground(new Color(0, 0, 0, (float) 0.6));
			spurTagLab.setOpaque(false);
			spurTagLab.setHorizontalAlignment(SwingConstants.CENTER);
			componentList.add(spurTagLab);
			spurUnitsPanel.setOpaque(false);
			spurUnitsPanel.setLayout(new MigLayout("insets 0", "", ""));
			spurUnitsPanel.add(spurTagLab, "");
			// The unit selector and the enable checkbox get separate panels so drawAdditionalStuff
			// can place them side by side in the spur box header.
			spurUnitsPanel.add(getSpurUnitComboBox(), "w 70!, h 20!");

			spurEnablesPanel = new JPanel();
			spurEnablesPanel.setOpaque(false);
			spurEnablesPanel.setLayout(new MigLayout("insets 0", "", ""));
			spurEnablesPanel.add(getSpurEnableCheckBox(), "");

		}

		addMouseListener(mouseListener);
		addMouseMotionListener(mouseMotionListener);
	}

	/**
	 * Any exception from the superclass refresh is caught and dropped. The setters in this class
	 * call this as their repaint request, so they never fail because of it.
	 */
	public void updateUI() {
		try {
			super.updateUI();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces the markers under the list lock, then replaces the selection set. selectedMarkers
	 * must be non-null and hold only Marker objects, or the cast fails.
	 */
	public void setMarkers(ArrayList<Marker> newMarker, Object[] selectedMarkers) {
		synchronized (markers) {
			markers.clear();
			for (Marker m : newMarker)
				markers.add(m);
		}

		selMark.clear();
		for (int i = 0; i < selectedMarkers.length; i++) {
			selMark.add((Marker) selectedMarkers[i]);
		}

		updateUI();
	}

	/**
	 * Clears and refills the level lines. Each list call is synchronized on its own, but the
	 * clear-and-refill as a whole does not hold the lock.
	 */
	public void setHMarkers(ArrayList<Marker2> newMarker) {
		hMarkers.clear();
		for (Marker2 m : newMarker)
			hMarkers.add(m);

		updateUI();
	}

	/**
	 * Appends without removing anything, so repeated calls keep duplicates.
	 */
	public void addHMarkers(ArrayList<Marker2> newMarker) {
		for (Marker2 m : newMarker)
			hMarkers.add(m);
		updateUI();
	}

	/**
	 * A null spurs list empties the list. The enable checkbox is set from showSpur, and that
	 * checkbox exists only on phase-noise panels.
	 */
	public void setSpurArray(boolean showSpur, ArrayList<Spur> spurs) {
		synchronized (spurList) {
			spurList.clear();
			if (spurs != null)
				spurList.addAll(spurs);
		}

		getSpurEnableCheckBox().setSelected(showSpur);

		updateUI();
	}

	/**
	 * A chart failure is logged, and the overlay is still drawn. The overlay must come after the
	 * chart paint or the chart would cover it.
	 */
	@Override
	public void paintComponent(Graphics g) {
		try {
			super.paintComponent(g);
		} catch (Exception e) {
			Log.exception(e);
		}
		drawAdditionalStuff(g);
	}

	/**
	 * A null dataName only clears jitterData and resets the tint; the previous numbers and name
	 * stay stored. While jitterData is false, the statistics box shows the "no data" line instead.
	 * The r argument is not stored.
	 */
	public void setJitter(String dataName, boolean data, double fC, double jitter, double pm, double fm, double integralPhaseNoise,
			Range r, Color c) {
		if (dataName == null) {
			this.c = new Color(1f, 1f, 1f);
			jitterData = false;
		} else {
			this.dataName = dataName;
			this.c = c;

			jitterData = data;

			this.jitter = jitter;
			this.pmRad = pm;
			this.fm = fm;
			this.intPhn = integralPhaseNoise;
			this.fC = fC;
		}

		updateUI();
	}

	/**
	 * Combines the last stored statistics with the range currently held by ConfigManager, not the
	 * range given to setJitter.
	 */
	public Jitter getJitter() {
		return new Jitter(fC, jitter, pmRad, fm, intPhn, new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]));
	}

	public class Jitter {
		public double fC, jitter, pm, fm, intPhn;
		public Range range;

		public Jitter(double fC, double jitter, double pm, double fm, double integralPhaseNoise, Range r) {
			this.jitter = jitter;
			this.pm = pm;
			this.fm = fm;
			this.intPhn = integralPhaseNoise;
			this.fC = fC;
			this.range = r;
		}
	};

	/**
	 * -1 signals "no statistics data" to callers.
	 */
	public double getJitterFrequency() {
		return jitterData ? fC : -1;
	}

	/**
	 * A NullPointerException from the refresh is caught, so the flag is set even if the repaint
	 * request fails.
	 */
	public void setShowJitter(boolean show) {
		showStatistics = show;
		try {
			updateUI();
		} catch (NullPointerException e) {
		}
	}

	public void setShowBasicInformation(boolean show) {
		showBasicInformation = show;
		try {
			updateUI();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Picks a format by magnitude: 12345 gives "12.3 kHz", 2.5e6 gives "2.500000 MHz" and 1.5e9
	 * gives "1.500000000 GHz". Values below 1, negatives included, take the first branch and have
	 * no space before the unit ("0.50Hz"). The three MHz branches give the same output.
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String getFreqStr(double f) {
		String ret = "";
		if (f < 1)
			ret = String.format("%.2fHz", f);
		else if (f < 1e3)
			ret = String.format("%.0f Hz", f);
		else if (f < 1e4)
			ret = String.format("%.2f kHz", f / 1000.);
		else if (f < 1e5)
			ret = String.format("%.1f kHz", f / 1000.);
		else if (f < 1e6)
			ret = String.format("%.0f kHz", f / 1000.);
		else if (f < 1e7)
			ret = String.format("%.6f MHz", f / 1e6);
		else if (f < 1e8)
			ret = String.format("%.6f MHz", f / 1e6);
		else if (f < 1e9)
			ret = String.format("%.6f MHz", f / 1e6);
		else
			ret = String.format("%.9f GHz", f / 1e9);

		return ret;
	}

	/**
	 * Same ranges as getFreqStr with one more decimal below 1 MHz. For example, 1234 gives "1.234
	 * kHz" and 500 gives "500.0 Hz".
	 */
	public static String getFreqStrPlus(double f) {
		String ret = "";
		if (f < 1)
			ret = String.format("%.3fHz", f);
		else if (f < 1e3)
			ret = String.format("%.1f Hz", f);
		else if (f < 1e4)
			ret = String.format("%.3f kHz", f / 1000.);
		else if (f < 1e5)
			ret = String.format("%.2f kHz", f / 1000.);
		else if (f < 1e6)
			ret = String.format("%.1f kHz", f / 1000.);
		else if (f < 1e7)
			ret = String.format("%.6f MHz", f / 1e6);
		else if (f < 1e8)
			ret = String.format("%.6f MHz", f / 1e6);
		else if (f < 1e9)
			ret = String.format("%.6f MHz", f / 1e6);
		else
			ret = String.format("%.9f GHz", f / 1e9);

		return ret;
	}

	public boolean isShowJitter() {
		return showStatistics;
	}

	public boolean isShowBasicInformation() {
		return showBasicInformation;
	}

	/**
	 * Unlike setShowJitter, this setter and setShowSpurList don't request a repaint; the change
	 * appears at the next paint.
	 */
	public void setShowMarkersList(boolean show) {
		showMarkerList = show;
	}

	public boolean isShowMarkerList() {
		return showMarkerList;
	}

	public void setShowSpurList(boolean show) {
		showSpurList = show;
	}

	public boolean isShowSpurList() {
		return showSpurList;
	}

	/**
	 * Uses a landscape default page. Nothing prints if the print dialog is cancelled. A
	 * PrinterException is shown to the user in a message dialog.
	 */
	public void createChartPrintJob() {
		PrinterJob job = PrinterJob.getPrinterJob();

		PageFormat pf = new java.awt.print.PageFormat();
		pf.setOrientation(java.awt.print.PageFormat.LANDSCAPE);

		job.setPrintable(this, pf);

		boolean ok = job.printDialog();
		if (ok) {
			try {
				job.print();
			} catch (PrinterException e) {
				// The job did not successfully complete
				JOptionPane.showMessageDialog(this, e);
			}
		}
	}

	/**
	 * Returns true whether the user printed or cancelled.
	 */
	@Override
	public boolean printOutChart() {
		createChartPrintJob();
		return true;
	}

	@Override
	public String getTitle() {
		TextTitle title = getChart().getTitle();
		// Returns null when the chart has no title.
		return title == null ? null : title.getText();
	}

	@Override
	public void setTitle(String title) {
		getChart().setTitle(title);
	}

	/**
	 * Phase-noise panels save through the PlotPanel's own save routine; other panels use the
	 * chart's standard save-as.
	 */
	public void doSaveAs() throws IOException {
		if (phaseNoisePlot) {
			plotPanel.userSavePlotToFile();
		} else {
			super.doSaveAs();
		}
	}

	/**
	 * Renders the panel at its current size into an ARGB image and puts it on the system
	 * clipboard. BufferedImage rejects a zero width or height, so the panel must have been laid
	 * out.
	 */
	public void doCopy() {
		BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		this.paint(bi.getGraphics());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(bi), null);
	}

	/**
	 * Clipboard wrapper that offers the image in the image flavour only; a request for any other
	 * flavour throws UnsupportedFlavorException.
	 */
	private class ImageSelection implements Transferable {
		private final Image image;

		public ImageSelection(Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!DataFlavor.imageFlavor.equals(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}

	/**
	 * Prints with a zoom of 1.5.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		return print(g, pf, pageIndex, 1.5);
	}

	/**
	 * Only page 0 exists. The panel is resized to zoom times the imageable area and the graphics
	 * are scaled by 1/zoom, so the chart fills the page with text and lines zoom times smaller.
	 * For example, 648 pt at 1.5 becomes a 972-pixel layout drawn back into 648 pt. Box positions
	 * are saved, reset to the stacked right-edge layout for the print, then restored. They are
	 * restored only after painting, because the paint's clamping writes into them. Size and chart
	 * colours are restored as well.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex, double zoom) {
		if (pageIndex != 0) {
			return NO_SUCH_PAGE;
		}
		// Make the background white
		getChart().setBackgroundPaint(Color.white);

		Graphics2D g2 = (Graphics2D) g;

		double x = pf.getImageableX();
		double y = pf.getImageableY();
		double w = pf.getImageableWidth() * zoom;
		double h = pf.getImageableHeight() * zoom;

		Dimension beforeSize = this.getSize();
		this.setSize((int) w, (int) h);

		rememberWindowLocations();
		resetWindowPositions();

		g2.translate(x, y);

		g2.scale(1 / zoom, 1 / zoom);

		paintComponent(g2);

		this.setSize(beforeSize);

		restoreWindowLocations();

		// Restore the configured chart colors
		ConfigManager.colorizeChart(getChart());
		return PAGE_EXISTS;
	}

	/**
	 * Eight values, in pairs: info, statistics, markers, spurs. setWinPositions and winLocStore
	 * use the same order.
	 */
	public int[] getWinPositions() {
		return new int[] { winInfo.x, winInfo.y, winJitt.x, winJitt.y, winMark.x, winMark.y, winSpur.x, winSpur.y };
	}

	/**
	 * Anything other than an array of exactly eight values is ignored.
	 */
	public void setWinPositions(int[] pos) {
		if (pos != null && pos.length == 8) {
			winInfo.x = pos[0];
			winInfo.y = pos[1];
			winJitt.x = pos[2];
			winJitt.y = pos[3];
			winMark.x = pos[4];
			winMark.y = pos[5];
			winSpur.x = pos[6];
			winSpur.y = pos[7];
		} else
			return;
	}

	private void restoreWindowLocations() {
		winInfo.x = winLocStore[0];
		winInfo.y = winLocStore[1];
		winJitt.x = winLocStore[2];
		winJitt.y = winLocStore[3];
		winMark.x = winLocStore[4];
		winMark.y = winLocStore[5];
		winSpur.x = winLocStore[6];
		winSpur.y = winLocStore[7];
	}

	/**
	 * Box offsets saved while printing, in the same layout as getWinPositions.
	 */
	int[] winLocStore = new int[8];

	private void rememberWindowLocations() {
		winLocStore[0] = winInfo.x;
		winLocStore[1] = winInfo.y;
		winLocStore[2] = winJitt.x;
		winLocStore[3] = winJitt.y;
		winLocStore[4] = winMark.x;
		winLocStore[5] = winMark.y;
		winLocStore[6] = winSpur.x;
		winLocStore[7] = winSpur.y;
	}

	/**
	 * The wide stroke marks selected markers and markers that show their value, and draws the
	 * pulse-rate line.
	 */
	private final BasicStroke stroke = new BasicStroke(1);
	private final BasicStroke wideStroke = new BasicStroke(2);

	private JPanel jitterRangePanel;
	private JPanel spurUnitsPanel;
	private JPanel spurEnablesPanel;
	/**
	 * Created lazily. It stays null on panels that are not phase-noise plots.
	 */
	private JComboBox<ISample.DisguisedUnit> spurUnitComboBox;
	private JCheckBox spurEnabledCheckBox;
	private JTextField[] jitterRangeFields;

	/**
	 * Reads both fields, falling back to the configured bound when a field doesn't parse. The pair
	 * goes through PlotPanel.checkJitterRange and is then stored in ConfigManager and the
	 * PlotPanel. Runs on focus loss and on Enter in either field.
	 */
	private void updateJitterRange() {
		double[] d = new double[] { 0, 0 };
		d[0] = Helper.parseDouble(getJitterRangeFields()[0].getText(), ConfigManager.getJitterRange()[0]);
		d[1] = Helper.parseDouble(getJitterRangeFields()[1].getText(), ConfigManager.getJitterRange()[1]);
		PlotPanel.checkJitterRange(d);
		ConfigManager.setJitterRange(d[0], d[1]);

		plotPanel.setJitterRange(d[0], d[1]);

	}

	/**
	 * Lazily builds the low and high range fields with a FrequencyOnlyDocumentFilter and the
	 * update listeners. Their initial text is the configured range with one decimal, e.g. "10.0".
	 * The fields are registered with ConfigManager.
	 */
	private JTextField[] getJitterRangeFields() {
		if (jitterRangeFields == null) {
			jitterRangeFields = new JTextField[2];
			jitterRangeFields[0] = new JTextField();
			jitterRangeFields[1] = new JTextField();

			jitterRangeFields[0].setHorizontalAlignment(SwingConstants.RIGHT);
			jitterRangeFields[1].setHorizontalAlignment(SwingConstants.RIGHT);

			jitterRangeFields[0].setFont(new Font(null, Font.PLAIN, 10));
			jitterRangeFields[1].setFont(new Font(null, Font.PLAIN, 10));

			componentList.add(jitterRangeFields[0]);
			componentList.add(jitterRangeFields[1]);

			jitterRangeFields[0].setForeground(new Color(0, 0, 0, (float) 0.6));
			jitterRangeFields[1].setForeground(new Color(0, 0, 0, (float) 0.6));

			((AbstractDocument) jitterRangeFields[0].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());
			((AbstractDocument) jitterRangeFields[1].getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());

			FocusAdapter fa = new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					updateJitterRange();
				}
			};

			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateJitterRange();
				}
			};

			jitterRangeFields[0].addFocusListener(fa);
			jitterRangeFields[1].addFocusListener(fa);
			jitterRangeFields[0].addActionListener(al);
			jitterRangeFields[1].addActionListener(al);

			jitterRangeFields[0].setText(String.format("%.1f", ConfigManager.getJitterRange()[0]));
			jitterRangeFields[1].setText(String.format("%.1f", ConfigManager.getJitterRange()[1]));

			ConfigManager.addJitterRangeList(jitterRangeFields);
		}

		return jitterRangeFields;
	}

	/**
	 * Created only on phase-noise panels; otherwise this returns null. It offers dBc and dBc/Hz. A
	 * selection event stores the chosen entry's unit in ConfigManager and refreshes the plot.
	 */
	private JComboBox<ISample.DisguisedUnit> getSpurUnitComboBox() {
		if (spurUnitComboBox == null && phaseNoisePlot) {
			spurUnitComboBox = new JComboBox<ISample.DisguisedUnit>();
			Vector<ISample.DisguisedUnit> spurUnitVec = new Vector<ISample.DisguisedUnit>();
			spurUnitVec.add(ISample.DisguisedUnit.dBc);
			spurUnitVec.add(ISample.DisguisedUnit.dBc_p_Hz);

			DefaultComboBoxModel<ISample.DisguisedUnit> model = new DefaultComboBoxModel<ISample.DisguisedUnit>(spurUnitVec);
			spurUnitComboBox.setModel(model);
			spurUnitComboBox.setFont(new Font(null, Font.PLAIN, 10));

			componentList.add(spurUnitComboBox);

			spurUnitComboBox.setForeground(new Color(0, 0, 0, (float) 0.6));

			spurUnitComboBox.setFocusable(false);

			spurUnitComboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					ConfigManager.setCurrentSpurUnit(((ISample.DisguisedUnit) spurUnitComboBox.getSelectedItem()).unit);
					ConfigManager.refreshPlot();
				}
			});

			ConfigManager.addSpurUnitList(spurUnitComboBox);

			spurUnitComboBox.setSelectedItem(ConfigManager.getCurrentSpurUnit());
		}

		return spurUnitComboBox;
	}

	/**
	 * Created only on phase-noise panels; otherwise this returns null. Toggling applies spur
	 * handling to the selected dataset, keeping its spur margin. When no plot is selected, it
	 * stores the choice in the selected plot config. The plot is refreshed either way.
	 */
	private JCheckBox getSpurEnableCheckBox() {
		if (spurEnabledCheckBox == null && phaseNoisePlot) {
			spurEnabledCheckBox = new JCheckBox("");
			spurEnabledCheckBox.setFocusable(false);

			spurEnabledCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PlotDataset dataset = plotPanel.getSelectedDataset();

					if (dataset != null)
						dataset.setSpurHandling(spurEnabledCheckBox.isSelected(), dataset.getSpurMargin());

					if (!plotPanel.isPlotSelected())
						ConfigManager.getSelectedPlotConfig().showSpurs = spurEnabledCheckBox.isSelected();

					ConfigManager.refreshPlot();
				}
			});

			ConfigManager.addSpurUnitList(spurUnitComboBox);

			spurUnitComboBox.setSelectedItem(ConfigManager.getCurrentSpurUnit());
		}

		return spurEnabledCheckBox;
	}

	/**
	 * drawWindow and Window.isAtClose share these values, so the drawn cross and its hit box line
	 * up.
	 */
	private static final double closeWindowOffset = 7.5, closeWindowSize = 5;
	private static final int MARKERSIZE = 3;
	/**
	 * Recomputed on every paint as the contrast colour of the plot background.
	 */
	private Color markerColor;

	/**
	 * Paints the overlay after the chart and recomputes the plotX, plotY, plotW and plotH geometry
	 * that mouse handling relies on. It draws markers and level lines first. On phase-noise panels
	 * it then sizes, clamps and de-overlaps the boxes, places the buttons, draws the boxes and
	 * their embedded controls, and adds the footer stamp. The pulse overlay comes last so it sits
	 * on top.
	 */
	private void drawAdditionalStuff(Graphics g) {
		Rectangle2D plotArea = getScreenDataArea();

		final XYPlot plot = (XYPlot) getChart().getXYPlot();
		final Range xRange = plot.getDomainAxis().getRange();
		final Range yRange = plot.getRangeAxis().getRange();

		g.setFont(new Font(null, Font.PLAIN, 10));
		FontMetrics met = g.getFontMetrics();

		// yDown is the pixel of the range axis's upper bound, i.e. the top of the data area, and
		// yUp is the bottom; xUp and xDown are the left and right edges. plotH and plotW are set
		// to the full size inside these expressions and shrunk by two borders below. For example,
		// a data area at x 60 with width 800 gives plotX 70 and plotW 780.
		int yDown = (int) plot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), plotArea, plot.getRangeAxisEdge());
		int yUp = (int) (plotH = (int) plotArea.getHeight()) + yDown;

		int xUp = (int) plot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), plotArea, plot.getDomainAxisEdge());
		int xDown = (int) (plotW = (int) plotArea.getWidth()) + xUp;

		plotX = xUp + borderX;
		plotY = yDown + borderY;
		plotW -= 2 * borderX;
		plotH -= 2 * borderY;

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		markerColor = Helper.getContrastColor(ConfigManager.getConfig().plotBgColor);

		// Only markers inside the visible domain range are drawn, and only level lines inside the
		// visible range axis.
		synchronized (markers) {
			for (Marker m : markers) {
				if (m.getFrequency() >= xRange.getLowerBound() && m.getFrequency() <= xRange.getUpperBound())
					drawMarker(g, m, yUp, yDown);
			}
		}

		g2.setStroke(stroke);

		synchronized (hMarkers) {
			for (Marker2 m : hMarkers) {
				if (m.getPosition() >= yRange.getLowerBound() && m.getPosition() <= yRange.getUpperBound())
					drawHMarker(g, m, xUp, xDown);
			}
		}

		// Panels that are not phase-noise plots stop here.
		if (!isPhaseNoisePlot())
			return;

		// Six rows minus each optional row that is hidden. The box height adds the borders plus
		// one more line. For example, font height 13, ascent 10 and six rows give hInfo = 10 + 96
		// + 10 + 3 + 10 = 129 and winInfo.h = 119. A hidden box gets hInfo 0, so h is -10.
		final int basicRows = 6 - (showBW ? 0 : 1) - (showKphi ? 0 : 1) - (showSens ? 0 : 1);
		int x, y;

		x = (int) plotArea.getX();
		y = (int) plotArea.getY();

		int border = 10;
		int margin = 5;
		int boxWidth = 250;

		int hInfo = showBasicInformation ? border + basicRows * (met.getHeight() + 3) + met.getAscent() + 3 + border : 0;
		winInfo.h = hInfo - border;

		// Data adds five rows, plus 25 pixels for the range controls. With font height 13 and
		// ascent 10, that is 10 + 80 + 25 + 13 + 10 = 138 (h 128); without data it is 58 (h 48).
		int hJitt = showStatistics ? border + (jitterData ? 5 : 0) * (met.getHeight() + 3) + 25 + met.getAscent() + 3 + border : 0;
		winJitt.h = hJitt - border;

		// The marker and spur boxes grow by one row per entry; sizes are read outside the list
		// locks.
		int hMark = showMarkerList ? border + markers.size() * (met.getHeight() + 3) + met.getAscent() + 3 + border : 0;
		winMark.h = hMark - border;

		int hSpur = showSpurList ? border + spurList.size() * (met.getHeight() + 3) + met.getAscent() + 3 + border : 0;
		winSpur.h = hSpur - border;

		// Clamping writes back into the stored offsets, so a box pushed to an edge stays there
		// when the plot grows. With a hidden box's h of -10, y may reach plotH + 10.
		winInfo.x = Math.min(Math.max(0, winInfo.x), plotW - winInfo.w);
		winJitt.x = Math.min(Math.max(0, winJitt.x), plotW - winJitt.w);
		winMark.x = Math.min(Math.max(0, winMark.x), plotW - winMark.w);
		winSpur.x = Math.min(Math.max(0, winSpur.x), plotW - winSpur.w);

		winInfo.y = Math.min(Math.max(0, winInfo.y), plotH - winInfo.h);
		winJitt.y = Math.min(Math.max(0, winJitt.y), plotH - winJitt.h);
		winMark.y = Math.min(Math.max(0, winMark.y), plotH - winMark.h);
		winSpur.y = Math.min(Math.max(0, winSpur.y), plotH - winSpur.h);

		// While dragging, the dragged box is pushed off each visible box in turn, in this order. A
		// later push can move it back onto an earlier box.
		if (selWin != null) {
			List<Window> l = Arrays.asList(winInfo, winJitt, winMark, winSpur);
			for (Window w : l)
				moveOutOfWay(selWin, w);
		}

		// Buttons form a right-aligned row with 5-pixel gaps: Statistics at plotW - 60, Spurs at
		// plotW - 125, Markers at plotW - 190 and DUT Info at plotW - 255. A y of -26 puts them 26
		// pixels above plotY, i.e. 16 above the data area top. Reset and Settings sit further
		// left, leaving room for the "Show:" label.
		int buttonBorder = 5;
		buttonStat.x = plotW - buttonStat.w;
		buttonStat.y = -buttonStat.h - buttonBorder * 2;

		buttonSpur.x = plotW - 2 * buttonSpur.w - buttonBorder;
		buttonSpur.y = -buttonSpur.h - buttonBorder * 2;

		buttonMark.x = plotW - 3 * buttonMark.w - buttonBorder * 2;
		buttonMark.y = -buttonMark.h - buttonBorder * 2;

		buttonInfo.x = plotW - 4 * buttonInfo.w - buttonBorder * 3;
		buttonInfo.y = -buttonInfo.h - buttonBorder * 2;

		buttonReset.x = plotW - 5 * buttonStat.w - buttonReset.w - buttonBorder * 5;
		buttonReset.y = -buttonReset.h - buttonBorder * 2;
		
		buttonSettings.x = plotW - 5* buttonStat.w - 2*buttonSettings.w - buttonBorder * 6;
		buttonSettings.y = -buttonSettings.h - buttonBorder * 2;

		g.setColor(Color.black);
		g.setFont(g.getFont().deriveFont(baseFontSize));
		g.drawString("Show:", buttonInfo.getX() - 35, buttonInfo.getY()+12);
		drawToggleButtons(g, showBasicInformation, buttonInfo, "DUT Info");
		drawToggleButtons(g, showSpurList, buttonSpur, "Spurs");
		drawToggleButtons(g, showMarkerList, buttonMark, "Markers");
		drawToggleButtons(g, showStatistics, buttonStat, "Statistics");
		drawToggleButtons(g, false, buttonReset, "Reset Position");
		drawToggleButtons(g, false, buttonSettings, "Settings");

		final int fontAscent = met.getAscent();
		final int fontHeight = met.getHeight();

		// Info rows are hJ apart, with values in a column placed 20 pixels past the width of the
		// widest label. Without a valid selection, every value shows "-".
		if (showBasicInformation) {
			drawWindow(g2, Helper.brighter(this.c, winInfo.hover ? 0.6f : 1.0f), winInfo.getX(), winInfo.getY(), winInfo.w, winInfo.h,
					winInfo.hoverClose);

			g.setColor(new Color(0, 0, 0, (float) 0.6));

			int xS = winInfo.getX() + 5;
			int yS = winInfo.getY() + 5 + fontAscent;
			int hJ = fontHeight + 3;
			int offset = g.getFontMetrics().stringWidth("DUT Frequency: ") + 20;
			int cnt = 0;

			g.drawString("DUT Frequency", xS, yS + cnt * hJ);
			g.drawString(String.format("%s", validSel ? getFreqStr(fC) : "-"), xS + offset, yS + cnt * hJ);
			cnt++;

			g.drawString("DUT Power    ", xS, yS + cnt * hJ);
			// With a valid selection, a power above -25 dBm is printed and anything at or below it
			// shows "no power measurement".
			if (beatPower > -25 || !validSel)
				g.drawString(validSel ? String.format("%.1f dBm", beatPower) : "-", xS + offset, yS + cnt * hJ);
			else
				g.drawString("no power measurement", xS + offset, yS + cnt * hJ);
			cnt++;

			if (showKphi) {
				g.drawString("K\u03C6 (CH1/2)", xS, yS + cnt * hJ);
				g.drawString(validSel ? String.format("%.1f/%.1f mV/rad", kphiA * 1000, kphiB * 1000) : "-", xS + offset, yS + cnt * hJ);
				cnt++;
			}
			if (showSens) {
				g.drawString("Tune Slope (CH1/2)", xS, yS + cnt * hJ);
				g.drawString(validSel ? String.format("%.0f/%.0f Hz/V", sensA, sensB) : "-", xS + offset, yS + cnt * hJ);
				cnt++;
			}
			if (showBW) {
				g.drawString("PLL BW       ", xS, yS + cnt * hJ);
				g.drawString(validSel ? String.format("%.1f Hz", pllBW) : "-", xS + offset, yS + cnt * hJ);
				cnt++;
			}

			g.drawString("PD IF Gain   ", xS, yS + cnt * hJ);
			g.drawString(validSel ? String.format("%+.0f dB", currentGain) : "-", xS + offset, yS + cnt * hJ);
			cnt++;

			g.drawString("Date", xS, yS + cnt * hJ);
			g.drawString(validSel ? String.format("%s", date) : "-", xS + offset, yS + cnt * hJ);
			cnt++;

		}

		if (showStatistics) {
			drawWindow(g2, Helper.brighter(this.c, winJitt.hover ? 0.6f : 1.0f), winJitt.getX(), winJitt.getY(), winJitt.w, winJitt.h,
					winJitt.hoverClose);

			g.setColor(new Color(0, 0, 0, (float) 0.6));

			int xS = winJitt.getX() + 5;
			int yS = winJitt.getY() + 5 + fontAscent;
			int tJ = 10;
			int hJ = fontHeight + 3;

			try {
				if (jitterData) {
					g.drawString(String.format("Residual Noise", dataName), xS, yS);
					g.drawString(String.format("Range: [%s - %s] ", getFreqStr(ConfigManager.getJitterRange()[0]), getFreqStr(ConfigManager
							.getJitterRange()[1])), xS, yS + hJ);
					g.drawString(String.format("RMS Jitter: %s", Helper.getTimeStr_s(jitter)), xS + tJ, yS + 2 * hJ);
					g.drawString(String.format("Residual PM: %s / %s", Helper.getDegreeStr(pmRad), Helper.getRadStr(pmRad)), xS + tJ,
							yS + 3 * hJ);
					g.drawString(String.format("Residual FM: %s", getFreqStrPlus(fm)), xS + tJ, yS + 4 * hJ);
					g.drawString(String.format("Integral PhN: %.1fdBc / %s", intPhn,
							getFreqStr(ConfigManager.getJitterRange()[1] - ConfigManager.getJitterRange()[0])), xS + tJ, yS + 5 * hJ);

				} else {
					g.drawString(String.format("no dataset selected or no data within range"), xS + tJ, yS);
				}

                // The range controls sit along the bottom of the statistics box. They are added as
                // a child only once, and repositioned on every paint.
                jitterRangePanel.setBounds(xS + 10, yS + winJitt.h - 20 - 25, winJitt.w - 20, 25);
                if (!Arrays.asList(this.getComponents()).contains(jitterRangePanel))
                    this.add(jitterRangePanel);

			} catch (NullPointerException e) {
                e.printStackTrace();
            }

		} else {
			// Removing a component that is not a child does nothing, so hiding an already hidden
			// box is harmless.
			remove(jitterRangePanel);
		}

		if (showMarkerList) {
			drawWindow(g2, Helper.brighter(this.c, winMark.hover ? 0.6f : 1.0f), winMark.getX(), winMark.getY(), winMark.w, winMark.h,
					winMark.hoverClose);

			g.setColor(new Color(0, 0, 0, (float) 0.6));

			int xS = winMark.getX() + 5;
			int yS = winMark.getY() + 5 + fontAscent;
			int hJ = fontHeight + 3;
			int wNumb = 10;

			// Rows are drawn under the list lock. The marker number is green in a smaller font,
			// the position is right-aligned at xS + 65 and the value at xS + 190.
			synchronized (markers) {
				g.setColor(new Color(0, 0, 0, (float) 0.6));
				g.drawString("Markers:", xS, yS);

				for (int i = 0; i < markers.size(); i++) {
					g.setFont(g.getFont().deriveFont(baseFontSize - 1));
					g.setColor(Color.green.darker().darker());
					g.drawString(String.format("%d", markers.get(i).number), xS, yS + (i + 1) * hJ);

					g.setFont(g.getFont().deriveFont(baseFontSize));
					g.setColor(new Color(0, 0, 0, (float) 0.6));

					String valueStr;

					valueStr = markers.get(i).getPositionString();
					g.drawString(valueStr, xS + 10 + 55 - met.stringWidth(valueStr), yS + (i + 1) * hJ);

					valueStr = markers.get(i).getValueString();
					g.drawString(valueStr, xS + 10 + 180 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
				}
			}
		}

		if (showSpurList) {
			drawWindow(g2, Helper.brighter(this.c, winSpur.hover ? 0.6f : 1.0f), winSpur.getX(), winSpur.getY(), winSpur.w, winSpur.h,
					winSpur.hoverClose);

			g.setColor(new Color(0, 0, 0, (float) 0.6));

			int xS = winSpur.getX() + 5;
			int yS = winSpur.getY() + 5 + fontAscent;
			int hJ = fontHeight + 3;
			int wNumb = 10;

			// Each spur gets the same number in the list and, through numberSpur, at its point on
			// the plot. The frequency is right-aligned at xS + 65 and the value, in the current
			// spur unit, at xS + 200.
			synchronized (spurList) {

				String title = String.format("Spurs %s",
						spurList.isEmpty() ? "" : String.format("(strongest %d)", spurList.size()));
				g.drawString(title, xS, yS);
				for (int i = 0; i < spurList.size(); i++) {
					Spur currentSpur = spurList.get(i);
					double spurValueUnit = currentSpur.getValue(false, ConfigManager.getCurrentSpurUnit());
					double spurValue = currentSpur.getValue(false, ConfigManager.getCurrentSpurUnit());
					String spurUnitStr = ConfigManager.getCurrentSpurUnit().toString();
					g.setFont(g.getFont().deriveFont(baseFontSize - 1));
					g.setColor(Color.blue);
					g.drawString(String.format("%d", i + 1), xS, yS + (i + 1) * hJ);
					numberSpur(g, currentSpur.frequency, spurValue, String.format("%d", i + 1));

					g.setFont(g.getFont().deriveFont(baseFontSize));
					g.setColor(new Color(0, 0, 0, (float) 0.6));

					String valueStr;

					valueStr = freq2Str(currentSpur.frequency);
					g.drawString(valueStr, xS + 10 + 55 - met.stringWidth(valueStr), yS + (i + 1) * hJ);

					valueStr = String.format("%.1f %s", spurValueUnit, spurUnitStr);
					g.drawString(valueStr, xS + 10 + 190 - met.stringWidth(valueStr), yS + (i + 1) * hJ);
				}
			}
			// The unit selector and enable checkbox sit in the spur box's top row, to the right of
			// the title.
			spurUnitsPanel.setBounds((int) (xS + 140), winSpur.getY() + 2, 100, 25);
			if (!Arrays.asList(this.getComponents()).contains(spurUnitsPanel))
				this.add(spurUnitsPanel);
			
			spurEnablesPanel.setBounds((int) (xS + 115), winSpur.getY() + 2, 100, 25);
			if (!Arrays.asList(this.getComponents()).contains(spurEnablesPanel))
				this.add(spurEnablesPanel);

			// The checkbox background follows the box tint, including the hover shade.
			spurEnabledCheckBox.setBackground(Helper.brighter(Helper.brighter(this.c, winSpur.hover ? 0.6f : 1.0f), 0.1));
		} else {
			remove(spurUnitsPanel);
			remove(spurEnablesPanel);
		}

		// The footer stamp lists the GUI version, the device serial and firmware when connected,
		// and the time of this paint, not the measurement time. It is drawn in the bottom-right of
		// the data area over an opaque rectangle in the plot background colour, so traces can't
		// obscure it.
		if (isPhaseNoisePlot()) {
			APDevice dev = ConnectionManager.getCurrentDevice();

			String dateStr = String.format("Date: %s", new SimpleDateFormat().format(Calendar.getInstance().getTime()));
			String guiStr = String.format("GUI: v%s", APVersionControl.version);
			String devStr = ConnectionManager.isConnected() ? String.format("Device: %s (FW v%s)", dev.getSerial(), dev.getFWVersion())
					: "no device connected";

			String printStr = String.format("%s - %s - %s", guiStr, devStr, dateStr);
			int w = met.stringWidth(printStr) + 4;
			int h = met.getAscent() + 2;
			x = (int) (plotArea.getX() + plotArea.getWidth()) - met.stringWidth(printStr) - 2;
			y = (int) (plotArea.getY() + plotArea.getHeight()) - 2;

			Color c = ConfigManager.getConfig().plotBgColor;
			g.setColor(new Color(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1.0f));
			g.fillRect(x - 2, y - h + 2, w, h);

			g.setColor(new Color(markerColor.getRed() / 255f, markerColor.getGreen() / 255f, markerColor.getBlue() / 255f, (float) 0.6));
			g.drawString(printStr, x, y);
		}

		if (pulsed)
			drawPulsedOverlay(g, yUp, yDown);

	}

	/**
	 * Draws a 200-pixel box whose right edge is 5 pixels left of the pulse rate's position on the
	 * frequency axis, plus a vertical line at that position. Pulse width is dutyCycle / pulseRate:
	 * for example, 1 kHz at a duty cycle of 0.1 gives 1e-4 s and "10.0%".
	 */
	private void drawPulsedOverlay(Graphics g, int yUp, int yDown) {
		Graphics2D g2 = (Graphics2D) g;

		XYPlot plot = (XYPlot) getChart().getXYPlot();
		Rectangle2D plotArea = getScreenDataArea();

		int x, y;
		int margin = 5;
		int boxWidth = 200;

		x = (int) plot.getDomainAxis().valueToJava2D(this.pulseRate, plotArea, plot.getDomainAxisEdge()) - boxWidth - margin;
		y = yDown;

		String prStr = String.format("%s", UnitConverter.freq2Str(this.pulseRate));
		String dcStr = String.format("%.1f%%", this.dutyCycle * 100);
		String pwStr = String.format("%s", UnitConverter.val2Str(this.dutyCycle / this.pulseRate, 3, "s"));

		Font font = g.getFont();
		g.setFont(font.deriveFont(baseFontSize + 2).deriveFont(Font.BOLD));
		drawWindow(g2, new Color(1f, 1f, 1f, 0.7f), x + 1, y + 15, boxWidth, 40, false);

		g.setColor(Helper.brighter(new Color(1f, 1f, 1f, 0.7f), 0.1));
		g.fillRect(x + 1, y + 15, boxWidth, 60);
		g.setColor(new Color(0, 0, 0, 0.3f));
		g.drawRect(x + 1, y + 15, boxWidth, 60);
		g.setColor(Color.black);
		g.drawString("Pulse Rate:", x + 6, y + 30);
		g.drawString("Pulse Width:", x + 6, y + 50);
		g.drawString("Duty Cycle:", x + 6, y + 70);
		g.drawString(prStr, x + 100, y + 30);
		g.drawString(pwStr, x + 100, y + 50);
		g.drawString(dcStr, x + 100, y + 70);

		// middle vertical line
		g.setColor(Color.black);
		g2.setStroke(wideStroke);
		// x + boxWidth + margin is exactly the pulse rate's pixel. The line runs from the bottom
		// of the data area to the top.
		g2.drawLine(x + boxWidth + margin, yUp, x + boxWidth + margin, y);
	}

	private void moveOutOfWay(Window win, Window obs) {
		moveOutOfWay(win, obs, true);
	}

	/**
	 * When the two boxes overlap, four candidate shifts of win are computed: left, right, up and
	 * down. The directions are checked in that order, and the first one that would leave the plot
	 * is dropped; only that one, because of the else-if chain. win then moves by the smallest
	 * remaining shift, with ties resolved in the same order. Hidden obstacles are skipped when the
	 * flag is true. Example: win x 100 w 280 y 50 h 100 against obs x 300 w 280 y 130 h 120 gives
	 * left 80, right 480, up 20, down 200, so win moves up to y 30.
	 */
	private void moveOutOfWay(Window win, Window obs, boolean onlyMoveDragged) {
		if (onlyMoveDragged) {
			if (obs == winInfo && !showBasicInformation)
				return;
			if (obs == winJitt && !showStatistics)
				return;
			if (obs == winMark && !showMarkerList)
				return;
			if (obs == winSpur && !showSpurList)
				return;
		}

		if (win == obs)
			return;

		final boolean horizontal = (win.x + win.w > obs.x) && (win.x < obs.x + obs.w);
		final boolean vertical = (win.y + win.h > obs.y) && (win.y < obs.y + obs.h);

		if (horizontal && vertical) {
			final int maxVal = 1000000;
			// right side of the dragged window would be positioned on the left
			// side of the observed
			int left = win.x + win.w - obs.x;
			// left side of the dragged window would be positioned on the right
			// side of the observed
			int right = obs.x + obs.w - win.x;
			// bottom side of the dragged window would be positioned on the top
			// side of the observed
			int up = win.y + win.h - obs.y;
			// top of dragged would be positioned on the bottom side of the
			// observed
			int down = obs.y + obs.h - win.y;

			// disable any value on as movement when it would push the dragged
			// out of the plotting area
			if ((win.x - left) < 0)
				left = maxVal;
			else if ((win.x + right + win.w) > plotW)
				right = maxVal;
			else if ((win.y - up) < 0)
				up = maxVal;
			else if ((win.y + down + win.h) > plotH)
				down = maxVal;

			// choose, witch would just be the minimal translation
			int min = Math.min(left, Math.min(right, Math.min(up, down)));

			// and do it!
			if (left == min)
				win.x -= left;
			else if (right == min)
				win.x += right;
			else if (up == min)
				win.y -= up;
			else if (down == min)
				win.y += down;
		}
	}

	/**
	 * Fills the button in blue when active and grey when not, with a hover shade, and centres the
	 * label. The baseline drops one pixel for fonts larger than 10.
	 */
	private void drawToggleButtons(Graphics g, boolean activeColor, Window w, String string) {
		Color activeCol = new Color(200, 200, 255);
		Color inactiveCol = new Color(227, 227, 227);

		int x = w.getX(), y = w.getY(), width = w.w, height = w.h;

		g.setColor(Helper.brighter(activeColor ? activeCol : inactiveCol, w.hover ? 0.6f : 1.0f));
		g.fillRect(x, y, width, height);
		g.setColor(Color.gray);
		g.drawRect(x, y, width, height);
		g.setColor(Color.black);

		g.setFont(g.getFont().deriveFont(baseFontSize));
		int stringLen = (int) g.getFontMetrics().getStringBounds(string, g).getWidth();
		g.drawString(string, x + width / 2 - stringLen / 2, y + 12 + (baseFontSize > 10 ? 1 : 0));
	}

	/**
	 * Draws the tinted box, its translucent frame and the close cross centred closeWindowOffset in
	 * from the top-right corner. The cross is thicker while hovered, and the stroke is reset to 1
	 * afterwards so later drawing isn't thick.
	 */
	private void drawWindow(Graphics2D g, Color c, int xLeft, int yTop, int boxWidth, int boxHeight, boolean hoverClose) {
		// background
		g.setColor(Helper.brighter(c, 0.1));
		g.fillRect(xLeft, yTop, boxWidth, boxHeight);

		// boarder
		g.setColor(new Color(0, 0, 0, 0.3f));
		g.drawRect(xLeft, yTop, boxWidth, boxHeight);

		// closing button
		int closeX1 = (int) (xLeft + boxWidth - closeWindowOffset - closeWindowSize / 2.);
		int closeX2 = (int) (xLeft + boxWidth - closeWindowOffset + closeWindowSize / 2.);
		int closeY1 = (int) (yTop + closeWindowOffset + closeWindowSize / 2.);
		int closeY2 = (int) (yTop + closeWindowOffset - closeWindowSize / 2.);

		if (hoverClose)
			g.setStroke(new BasicStroke(2));
		else
			g.setStroke(new BasicStroke(1));

		g.drawLine(closeX1, closeY1, closeX2, closeY2);
		g.drawLine(closeX1, closeY2, closeX2, closeY1);
		g.setStroke(new BasicStroke(1));
	}

	/**
	 * Compact format for the spur list: for example, 1500 gives "1.50 kHz" and 2500000 gives "2.50
	 * MHz".
	 */
	private static String freq2Str(double value) {
		String outStr = "";
		if (value < 1) {
			outStr = String.format("%.2f Hz", value);
		} else if (value < 10) {
			outStr = String.format("%.1f Hz", value);
		} else if (value < 1000) {
			outStr = String.format("%.0f Hz", value);
		} else if (value < 10000) {
			outStr = String.format("%.2f kHz", value / 1000);
		} else if (value < 1000000) {
			outStr = String.format("%.1f kHz", value / 1000);
		} else {
			outStr = String.format("%.2f MHz", value / 1000000);
		}
		return outStr;
	}

	/**
	 * Draws the level line across the full data width at the pixel of its range-axis position.
	 */
	private void drawHMarker(Graphics g, Marker2 m, int xUp, int xDown) {
		XYPlot plot = (XYPlot) getChart().getXYPlot();
		Rectangle2D plotArea = getScreenDataArea();

		g.setColor(m.getColor());

		int yP = (int) plot.getRangeAxis().valueToJava2D(m.getPosition(), plotArea, plot.getRangeAxisEdge());

		g.drawLine(xDown, yP, xUp, yP);
	}

	// ///////INFORMATION DISPLAY/////////////////
	private boolean validSel = false;

	private double currentGain;
	private double kphiA, kphiB;
	private double sensA, sensB;
	private double pllBW;
	private String date;
	private int corr, aver;
	private boolean showKphi, showSens, showBW;
	private boolean pulsed = false;
	private double pulseRate;
	private double dutyCycle;

	/**
	 * yUp is the bottom of the data area and yDown the top. The marker number is drawn just above
	 * the bottom edge, with small chevrons above the number and at the top edge. In range, a dot
	 * marks the current value and a filled arrow head points down at it.
	 */
	private void drawMarker(Graphics g, Marker m, int yUp, int yDown) {
		Graphics2D g2 = (Graphics2D) g;

		XYPlot plot = (XYPlot) getChart().getXYPlot();
		Rectangle2D plotArea = getScreenDataArea();

		int xP = (int) plot.getDomainAxis().valueToJava2D(m.getFrequency(), plotArea, plot.getDomainAxisEdge());

		g.setColor(Color.black);

		if (m.isInRange()) {
			String numStr = String.format("%d", m.number);
			Font font = g.getFont();
			g.setFont(font.deriveFont(baseFontSize));
			g.setColor(Color.green.darker().darker());
			// top: number
			g.drawString(numStr, xP - g.getFontMetrics().stringWidth(numStr) / 2, yUp - 2);
			g.setColor(markerColor);
			g.setFont(font);

			int hNeg = g.getFontMetrics().getHeight(), y = (int) plot.getRangeAxis().valueToJava2D(m.getCurrentValue(), plotArea,
					plot.getRangeAxisEdge());
			g.fillOval(xP - MARKERSIZE, y - MARKERSIZE, 2 * MARKERSIZE, 2 * MARKERSIZE);

			// lines
			g2.setStroke(selMark.contains(m) || m.isDrawValue() ? wideStroke : stroke);
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP - MARKERSIZE, yUp - 1 - MARKERSIZE - hNeg));
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP + MARKERSIZE, yUp - 1 - MARKERSIZE - hNeg));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP - MARKERSIZE, yDown + 1 + 2 * MARKERSIZE));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP + MARKERSIZE, yDown + 1 + 2 * MARKERSIZE));

			if (m.isDrawValue())
				g.drawString(m.toString(), xP + 2 * MARKERSIZE, yDown + 17);

			Polygon arrowHead = new Polygon();
			// The arrow is 30 wide when the marker is selected or shows its value, otherwise (int)
			// 22.5 = 22. At y 100 with w 30, the tip is at 92, the base at 62 and the corners at
			// xP ± 10.
			int w = (int) (30. * (!selMark.contains(m) && !m.isDrawValue() ? 0.75 : 1.));
			arrowHead.addPoint(xP, (int) (y - 5 - w * 0.1));
			arrowHead.addPoint(xP - w * 4 / 11, (int) (y - w * 1.25));
			arrowHead.addPoint(xP + w * 4 / 11, (int) (y - w * 1.25));
			g2.fill(arrowHead);

		} else {
			// An out-of-range marker gets smaller chevrons and no dot or arrow.
			String numStr = String.format("%d", m.number);
			Font font = g.getFont();
			g.setFont(font.deriveFont(baseFontSize));
			g.setColor(Color.green.darker().darker());
			g.drawString(numStr, xP - g.getFontMetrics().stringWidth(numStr) / 2, yUp - 2);
			g.setColor(markerColor);
			g.setFont(font);

			int hNeg = g.getFontMetrics().getHeight();
			g2.setStroke(selMark.contains(m) || m.isDrawValue() ? wideStroke : stroke);
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP - 2, yUp - 3 - hNeg));
			g2.draw(new Line2D.Double(xP, yUp + 1 - hNeg, xP + 2, yUp - 3 - hNeg));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP - 2, yDown + 5));
			g2.draw(new Line2D.Double(xP, yDown + 1, xP + 2, yDown + 5));

			if (m.isDrawValue())
				g.drawString(m.toString(), xP + 2 * MARKERSIZE, yDown + 17);
		}
	}

	/**
	 * Centres the label 5 pixels above the spur's point, using the colour and font the caller set.
	 */
	private void numberSpur(Graphics g, double f, double value, String number) {
		XYPlot plot = (XYPlot) getChart().getXYPlot();
		Rectangle2D plotArea = getScreenDataArea();

		int xP = (int) plot.getDomainAxis().valueToJava2D(f, plotArea, plot.getDomainAxisEdge());
		int y = (int) plot.getRangeAxis().valueToJava2D(value, plotArea, plot.getRangeAxisEdge());
		int w = g.getFontMetrics().stringWidth(number) / 2;
		g.drawString(number, xP - w, y - 5);
	}

	private boolean isPhaseNoisePlot() {
		return phaseNoisePlot;
	}

	/**
	 * Null data, or data of type NONE, only clears validSel; every other field keeps its previous
	 * value. Otherwise the DUT info fields and pulse settings are copied from the dataset's
	 * PlotInfo.
	 */
	public void setDataInformation(PlotDataset data) {
		if (data == null || data.getMeasurementType() == PlotDataset.PlotMeasurementType.NONE) {
			validSel = false;
		} else {
			PlotInfo pi = data.getPlotInfo();

			validSel = true;
			fC = pi.fC;
			beatPower = pi.p;
			currentGain = pi.ifGain;
			// Formatted with the default SimpleDateFormat pattern for the default locale.
			date = new SimpleDateFormat().format(pi.timeStamp);
			corr = data.getNCorr();
			aver = data.getNAver();

			// Kphi and PLL bandwidth rows appear only for absolute phase noise. The tune slope row
			// also needs an external reference.
			showKphi = data.getMeasurementType() == PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE;
			kphiA = pi.kPhiA;
			kphiB = pi.kPhiB;

			showSens = data.getMeasurementType() == PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE
					&& data.getReference().type.isExternal();
			sensA = pi.sensA;
			sensB = pi.sensB;

			showBW = data.getMeasurementType() == PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE;
			pllBW = pi.fBW;

			pulsed = pi.pulsed;
			pulseRate = pi.pulseRate;
			dutyCycle = pi.dutyCycle;
		}

		updateUI();
	}

	/**
	 * Resizes the fonts of the registered controls right away. Overlay text picks up the new size
	 * at the next paint.
	 */
	public void setBaseFontSize(float size) {
		this.baseFontSize = size;

		for (Component c : componentList) {
			c.setFont(c.getFont().deriveFont(baseFontSize));
		}
	}

	public float getBaseFontSize() {
		return this.baseFontSize;
	}

}
