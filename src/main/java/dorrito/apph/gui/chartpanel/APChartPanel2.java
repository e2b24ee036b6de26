/*
 * Extends JFreeChart's ChartPanel with per-chart settings kept as strings in a Properties file,
 * and with overlays painted on top of the chart: vertical and horizontal markers, spur numbers, a
 * pulse box and, when windows are enabled, draggable floating windows for DUT info, statistics,
 * markers, spurs and legend plus their toggle buttons. Setters such as setMarkers, setSpurArray,
 * setJitter, setDataInformation and setLegend copy data into fields and request a repaint. Each
 * paint recomputes the inner plot rectangle and the geometry of the windows and controls it draws,
 * and the mouse listeners hit-test against that stored geometry, so clicks act on what was last
 * drawn. The drawOrder list in the main plot configuration is shared state: windows are painted
 * from its back to its front, hit-tested front to back, and moved within it by clicks. Axis
 * changes go through setAxes, which validates values, stores them and replaces the axes with the
 * log or linear subclasses defined at the end.
 */
package dorrito.apph.gui.chartpanel;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.DisguisedUnit;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.marker.Marker2;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.frequencybutton.UnitInputDialog;
import dorrito.apph.gui.component.frequencybutton.ValueChangedListener;
import dorrito.apph.gui.component.markerButton.MarkerDrawService;
import dorrito.apph.gui.component.markerButton.MarkerVisuals;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/*
 * adjustable chart
 */
public class APChartPanel2 extends ChartPanel implements PrintingChartPanel {

	private static final long serialVersionUID = -4101072706295958814L;

	/**
	 * File behind every getConfig and setConfig call; it is read once in the constructor and
	 * rewritten whole by storeConfigurationToFile.
	 */
	private File saveFile = null;
	/**
	 * In-memory key/value store for the chart settings; every value is held as a string and
	 * converted by the typed getters and setters below.
	 */
	private final Properties configuration = new Properties();
	
	//customizable chart
	protected static final String 
		KEY_XLABEL = "xLabel", KEY_YLABEL = "yLabel", 
		KEY_XUNIT = "xUnit", KEY_YUNIT = "yUnit",
		KEY_XLOG = "xLog", KEY_YLOG = "yLog",
		KEY_XAUTO = "xAuto", KEY_YAUTO = "yAuto",
		KEY_XMIN = "xMin", KEY_XMAX = "xMax", 
		KEY_YMIN = "yMin", KEY_YMAX = "yMax", 
		KEY_XDIV = "xDiv", KEY_YDIV = "yDiv",
		KEY_FONTSIZE_LABEL = "labelFontSize", KEY_FONTSIZE_TICK = "tickFontSize", KEY_FONTSIZE_CROSSHAIR = "crosshairFontSize", KEY_FONTSIZE_ACCESSORIES = "accessoriesFontSize",
		KEY_FONT = "baseFont", 
		KEY_COLORBG = "colorBackground", KEY_COLORGRID = "colorGrid", KEY_SHOW_TRACENAME = "showTraceName",
		KEY_SHOW_CROSSHAIR = "showCrosshair",
		KEY_WINDOW_POSITIONS = "windowPosition";
	
	/**
	 * Each constructor call appends the new panel here; nothing in this class removes an entry.
	 */
	protected final static List<APChartPanel2> globalSyncList = new ArrayList<>();
	
	/**
	 * Rebuilt by updateCrosshair on each call; the mouse listener and setFonts reach the current
	 * pair through these fields.
	 */
	private Crosshair xCrosshair, yCrosshair;
	private final CrosshairOverlay crosshairOverlay = new CrosshairOverlay();
	/**
	 * Moves both crosshairs to the data values under the cursor. The pixel position is mapped
	 * through the current screen data area, with the domain axis taken as the bottom edge and the
	 * range axis as the left edge.
	 */
	private final ChartMouseListener overlayChartMouseListener = new ChartMouseListener() {
		@Override
		public void chartMouseMoved(ChartMouseEvent chartmouseevent) {
			Rectangle2D area = getScreenDataArea();
			XYPlot plot = (XYPlot) chartmouseevent.getChart().getPlot();
			double valueX = plot.getDomainAxis().java2DToValue(chartmouseevent.getTrigger().getX(), area, RectangleEdge.BOTTOM);
			double valueY = plot.getRangeAxis().java2DToValue(chartmouseevent.getTrigger().getY(), area, RectangleEdge.LEFT);
			if (xCrosshair != null)
				xCrosshair.setValue(valueX);
			if (yCrosshair != null)
				yCrosshair.setValue(valueY);
		}
		@Override
		public void chartMouseClicked(ChartMouseEvent chartmouseevent) {}
	};
	/**
	 * Mirrors the stored crosshair setting; it is still false when the constructor first calls
	 * updateCrosshair, so the overlay stays off until setEnableCrosshair applies the stored value.
	 */
	private boolean showCrosshair = false;
	
	/**
	 * Tick label size given to APLinearAxis and APLogarithmicAxis when they are created; setAxes
	 * ends in setFonts, which then applies the configured tick size instead.
	 */
	protected final static float BASE_FONT_SIZE = 14f;


	//base chart
	private final List<Marker2> hMarkers;
	/**
	 * Vertical markers drawn at their frequency. The list is synchronized, but the loops over it
	 * still lock on it, because iterating a synchronized list is not covered by its own lock.
	 */
	private final List<Marker> markers;
	/**
	 * Spurs numbered on the plot and listed in the spur window; the spur at position i is shown
	 * with number i + 1.
	 */
	private final List<Spur2> spurList;

	/**
	 * These flags decide whether the statistics, DUT info and legend windows are hit-tested and
	 * drawn; their header buttons flip them.
	 */
	private boolean showStatistics; //jitter
	private boolean showBasicInformation; //info
	private boolean showLegend; // legend
	
	/**
	 * Values shown in the statistics window, all set together by setJitter; fC is also overwritten
	 * by setDataInformation with the DUT frequency.
	 */
	private double jitter;
	private double pmRad;
	private double fm;
	/**
	 * True only after setJitter got a non-null data name with jitterAvailable set; it decides
	 * between five value lines and the no-dataset text in the statistics window.
	 */
	private boolean jitterData;
	private double intPhn;
	private double fC;
	private double beatPower;
	/**
	 * Base fill colour of every floating window and control; white until setJitter supplies the
	 * colour of a data set.
	 */
	private Color windowColor;
	private String dataName;
	/**
	 * Filled by setMarkers from its second argument.
	 */
	private final Set<Marker> selMark;
	private boolean showMarkerList = false;
	private boolean showSpurList;
	private final boolean phaseNoisePlot;
	/**
	 * Owner that carries out marker edits, spur handling and jitter-range updates requested by
	 * clicks in the windows.
	 */
	private final PlotPanel plotPanel;
	private boolean showMarkerValues = false;
	private boolean showMarkers = true;
	private boolean showSpurValues = false;
	private boolean spurUnitButtonSelect = false;
	/**
	 * Lower and upper jitter bounds in Hz as decimal strings. drawStatistics overwrites both from
	 * ConfigManager on each paint, and the bound buttons parse them back with Double.parseDouble.
	 */
	private String[] jitterRange = new String[2];
	/**
	 * Index of the marker whose frequency dialog was opened last; the dialog callback reads it to
	 * find the marker to move.
	 */
	private int pressedMarker = 0;
	/**
	 * Set by a press that hit no window and cleared on release; while it is set, a drag does not
	 * pick up a window.
	 */
	private boolean zooming;
	
	/**
	 * Printed in the stamp line of phase-noise plots; null parts are printed as empty text or a
	 * dash.
	 */
	private String deviceSerial = null;
	private String deviceFWVersion = null;
	private String deviceDescription = null;
	private String guiVersion = null;
	
	/**
	 * Inner plot rectangle in pixels, recomputed on each paint as the screen data area inset by
	 * borderX and borderY. Window.getX, Window.getY and the drag clamp all read it, so window
	 * positions follow the last paint.
	 */
	private int plotX = 0, plotY = 0, plotH = 0, plotW = 0;
	
	private static final int borderX = 10;
	private static final int borderY = 10;
	private static final int WINDOW_WIDTH = 280;
	
	/**
	 * Floating windows store offsets relative to plotX and plotY. drawAdditionalStuff clamps the
	 * starting x of 5000 to plotW minus the width, which puts each window against the right edge;
	 * width and height are recomputed on every paint.
	 */
	private final Window winInfo = new Window(5000, 0, WINDOW_WIDTH, 100);
	private final Window winSpur = new Window(5000, 115, WINDOW_WIDTH, 100);
	private final Window winMark = new Window(5000, 230, WINDOW_WIDTH, 100);
	private final Window winJitt = new Window(5000, 330, WINDOW_WIDTH, 100);
	private final Window winLege = new Window(5000, 330, WINDOW_WIDTH, 100);
	/**
	 * Toggle buttons use the non-snapping constructor, so their offsets are used as they are;
	 * drawAdditionalStuff places them on each paint with a negative y, above the inner plot
	 * rectangle.
	 */
	private final Window buttonInfo = new Window(5000, -15, 60, 16, false);
	private final Window buttonSpur = new Window(5000, -15, 60, 16, false);
	private final Window buttonMark = new Window(5000, -15, 60, 16, false);
	private final Window buttonStat = new Window(5000, -15, 60, 16, false);
	private final Window buttonLege = new Window(5000, -15, 60, 16, false);
	private final Window buttonReset = new Window(5000, -15, 100, 16, false);
	private final Window buttonSettings = new Window(5000, -15, 100, 16, false);
	
	/**
	 * One frequency button and one remove button per marker, in the same order as markers;
	 * setMarkers grows both lists and drawMarkerList sets their geometry while painting.
	 */
	private final List<Window> markerFreqButtons = new ArrayList<Window>(); 
	private final List<Window> markerRemoveButtons = new ArrayList<Window>();
	/**
	 * The drawing methods write the geometry of these controls on each paint; until then they have
	 * zero size, and the strict bounds in isAtWindow mean no click can hit them.
	 */
	private final Window markerDefaultButton = new Window(); 
	private final Window markerAddButton = new Window();
	private final Window markerValueCheckBox = new Window();
	private final Window markerShowCheckBox = new Window();
	
	private final Window spurShowCheckBox = new Window();
	private final Window spurUnitButton = new Window();
	
	private final Window jitterLowerButton = new Window();
	private final Window jitterUpperButton = new Window();
	
	/**
	 * Handles presses on the toggle buttons and on the floating windows, using the geometry from
	 * the last paint. A press that reaches no control marks the gesture as zooming, so it is left
	 * to the chart.
	 */
	private final MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {

			boolean found = false;

			int x = e.getX();
			int y = e.getY();
			
			// Size of drawOrder, used as the end bound when an entry is sent to the back of the
			// list.
			int s = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.size();
			/*
			 * check window buttons
			 */
			if (enableWindows) {
				// A toggle flips the flag, records it in the main plot configuration and reorders
				// drawOrder. Showing rotates the prefix up to the entry by one so it becomes
				// first; hiding rotates the suffix starting at it by minus one so it becomes last.
				// Example with [A, B, C, D] and C at index 2: showing gives [C, A, B, D], hiding
				// gives [A, B, D, C].
				if (buttonInfo.click(x, y)) {
					showBasicInformation = !showBasicInformation;
					ConfigManager.getConfig().getMainPlotConfiguration().wDUT.vis = showBasicInformation;
					winChanged = buttonInfo;
					found = true;
					
					int i = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.indexOf(Config.plotWindows.DUT_INFO);
					if (showBasicInformation) {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, i + 1), 1);
					} else {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(i, s), -1);
					}
				}
				// The spur, marker, statistics and legend buttons repeat the same flip,
				// configuration update and drawOrder rotation for their own window.
				if (buttonSpur.click(x, y)) {
					showSpurList = !showSpurList;
					ConfigManager.getConfig().getMainPlotConfiguration().wSpur.vis = showSpurList;
					winChanged = buttonSpur;
					found = true;
					
					int i = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.indexOf(Config.plotWindows.SPURS);
					if (showSpurList) {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, i + 1), 1);
					} else {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(i, s), -1);
					}
				}
				if (buttonMark.click(x, y)) {
					showMarkerList = !showMarkerList;
					ConfigManager.getConfig().getMainPlotConfiguration().wMark.vis = showMarkerList;
					winChanged = buttonMark;
					found = true;
					
					int i = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.indexOf(Config.plotWindows.MARKERS);
					if (showMarkerList) {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, i + 1), 1);
					} else {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(i, s), -1);
					}
				}
				if (buttonStat.click(x, y)) {
					showStatistics = !showStatistics;
					ConfigManager.getConfig().getMainPlotConfiguration().wStat.vis = showStatistics;
					winChanged = buttonStat;
					found = true;
					
					int i = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.indexOf(Config.plotWindows.STATISTICS);
					if (showStatistics) {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, i + 1), 1);
					} else {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(i, s), -1);
					}
				}
				if (buttonLege.click(x, y)) {
					showLegend = !showLegend;
					ConfigManager.getConfig().getMainPlotConfiguration().wLeg.vis = showLegend;
					winChanged = buttonLege;
					found = true;
					
					int i = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.indexOf(Config.plotWindows.LEGEND);
					if (showLegend) {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, i + 1), 1);
					} else {
						Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(i, s), -1);
					}
				}
				// Reset only moves the windows and leaves found false, so unless a window is also
				// hit the press is treated as the start of a chart zoom.
				if (buttonReset.click(x, y)) {
					resetWindowPositions();
				}
				if (buttonSettings.click(x, y)) {
					showSettings();
				}

				/*
				 * control every window
				 */
				
				int n = 0;
				
				// Entries are visited front to back, the reverse of the painting order, so the
				// topmost window under the cursor handles the press; n is the current entry's
				// index in drawOrder.
				for (Config.plotWindows w : ConfigManager.getConfig().getMainPlotConfiguration().drawOrder) {

					switch (w) {
					case DUT_INFO:
						if (showBasicInformation) {
							// The close cross is tested before the body, because it lies inside
							// the window rectangle and the body test would also match it. Closing
							// records the window as hidden in the configuration and sends its
							// entry to the back; a press on the body brings it to the front.
							if (winInfo.clickClose(x, y)) {
								ConfigManager.getConfig().getMainPlotConfiguration().wDUT.vis = false;
								
								Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(n, s), -1);
								found = true;
							} else {
								if (winInfo.click(x, y)) {
									Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, n + 1), 1);
									found = true;
								}
							}
						}
						break;
					case SPURS:
						if (showSpurList) {
							//Spur vis check box
							if (spurShowCheckBox.click(x, y)) {
								// Toggles spur display on the selected data set, keeping that
								// set's spur margin, and also updates the global default when no
								// plot is selected.
								showSpurValues = !showSpurValues;
								PlotDataset2 ds = plotPanel.getSelectedDataset();
								if(ds != null) {
									ds.setSpurHandling(showSpurValues, ds.getSpurMargin());
								}
								if(!plotPanel.isPlotSelected()) {
									ConfigManager.getConfig().getMainPlotConfiguration().showSpurs = showSpurValues;
								}
								ConfigManager.refreshPlot();
								found = true;
							}
							//Spur unit button
							if (spurUnitButton.click(x, y)) {
								// Switches between the two spur units stored in the main plot
								// configuration; getSpurUnit and drawSpurs read it on the next
								// paint.
								spurUnitButtonSelect = !spurUnitButtonSelect;
								if(spurUnitButtonSelect) {
									ConfigManager.getConfig().getMainPlotConfiguration().spurUnit = DisguisedUnit.dBc.unit;
								} else {
									ConfigManager.getConfig().getMainPlotConfiguration().spurUnit = DisguisedUnit.dBc_p_Hz.unit;
								}
								ConfigManager.refreshPlot();
							}

							if (winSpur.clickClose(x, y)) {
								ConfigManager.getConfig().getMainPlotConfiguration().wSpur.vis = false;
								
								Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(n, s), -1);
								found = true;
							} else {
								if (winSpur.click(x, y)) {
									Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, n + 1), 1);
									found = true;
								}
							}
						}
						break;
					case MARKERS:
						if (showMarkerList) {
							// setMarkers gives markerFreqButtons and markerRemoveButtons at least one
							// entry per marker, indexed in parallel with markers. The isEmpty
							// guard only covers the case where no buttons exist yet.
							for (int i = 0; i < markers.size(); i++) {
								if (!markerFreqButtons.isEmpty() && markerFreqButtons.get(i).click(x, y)) {
									// The dialog starts at the marker's frequency, offers Hz to
									// GHz, and is placed 7 pixels right of and below the button.
									final UnitInputDialog freqEnter = new UnitInputDialog(
											getParent(), markers.get(i).getFrequency(),
											new String[] { Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_GHZ) },
											false);
									pressedMarker = i;
									freqEnter.showValueDialog();
									freqEnter.setLocation(
											getParent().getLocationOnScreen().x + markerFreqButtons.get(i).getX() + markerFreqButtons.get(i).w + 7,
											getParent().getLocationOnScreen().y + markerFreqButtons.get(i).getY() + 7);
									freqEnter.addValueChangedListener(new ValueChangedListener() {

										@Override
										public void valueChanged() {
											final double newFreq = freqEnter.getValue();
											// A cancel (Escape or lost focus) returns the entry times
											// -1, so the marker is left where it is.
											if (newFreq > 0) {
												markers.get(pressedMarker).setPosition(newFreq);
												plotPanel.refreshMarkerList();
												updateUI();
											}
										}
									});
									found = true;
									break;
								}
								// Removal is ignored while plotPanel reports marker mode. Entry i
								// is dropped from both button lists so the remaining buttons stay
								// aligned with the marker order, and the loop stops because the
								// indexes have shifted.
								if (!markerRemoveButtons.isEmpty() && !plotPanel.getMarkerMode() && markerRemoveButtons.get(i).click(x, y)) {
									plotPanel.deleteMarker(i);
									markerFreqButtons.remove(i);
									markerRemoveButtons.remove(i);
									found = true;
									break;
								}
							}
							// Adding appends one zero-sized button pair; drawMarkerList gives it
							// real geometry on the next paint.
							if (markerAddButton.click(x, y)) {
								plotPanel.addMarker();
								markerFreqButtons.add(new Window(0, 0, 0, 0, false));
								markerRemoveButtons.add(new Window(0, 0, 0, 0, false));
								found = true;
							}
							// After plotPanel rebuilds the marker grid, the frequency buttons are
							// rebuilt with one entry per current marker and the same number of
							// remove buttons is appended.
							if (markerDefaultButton.click(x, y)) {
								plotPanel.createMarkerGrid();
								markerFreqButtons.clear();
								for (int i = 0; i < markers.size(); i++) {
									markerFreqButtons.add(new Window(0, 0, 0, 0, false));
									markerRemoveButtons.add(new Window(0, 0, 0, 0, false));
								}
								found = true;
							}
							// The two check boxes only flip display flags; drawAdditionalStuff and
							// drawMarkerList read them on the next paint.
							if (markerValueCheckBox.click(x, y)) {
								showMarkerValues = !showMarkerValues;
							}
							if (markerShowCheckBox.click(x, y)) {
								showMarkers = !showMarkers;
							}

							if (winMark.clickClose(x, y)) {
								ConfigManager.getConfig().getMainPlotConfiguration().wMark.vis = false;
								
								Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(n, s), -1);
								found = true;
							} else {
								if (winMark.click(x, y)) {
									Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, n + 1), 1);
									found = true;
								}
							}
						}
						break;
					case STATISTICS:
						if (showStatistics) {
							// The bound dialogs start from the strings in jitterRange, which the
							// last paint refreshed from ConfigManager. Only positive entries are
							// accepted; they are written back as strings and applied through
							// updateJitterRange.
							if (jitterLowerButton.click(x, y)) {
								final UnitInputDialog freqEnterLow = new UnitInputDialog(
										getParent(), Double.parseDouble(jitterRange[0]),
										new String[] { Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_GHZ) }, false);
								freqEnterLow.showValueDialog();
								freqEnterLow.setLocation(getParent().getLocationOnScreen().x + jitterLowerButton.getX() + jitterLowerButton.w + 7,
										getParent().getLocationOnScreen().y + jitterLowerButton.getY() + 7);
								freqEnterLow.addValueChangedListener(new ValueChangedListener() {

									@Override
									public void valueChanged() {
										if (freqEnterLow.getValue() > 0) {
											jitterRange[0] = String.valueOf(freqEnterLow.getValue());
											updateJitterRange();
											updateUI();
										}
									}
								});
								found = true;
							}
							if (jitterUpperButton.click(x, y)) {
								final UnitInputDialog freqEnterHigh = new UnitInputDialog(
										getParent(), Double.parseDouble(jitterRange[1]),
										new String[] { Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_KHZ), Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_GHZ) }, false);
								freqEnterHigh.showValueDialog();
								freqEnterHigh.setLocation(getParent().getLocationOnScreen().x + jitterUpperButton.getX() + jitterUpperButton.w + 7,
										getParent().getLocationOnScreen().y + jitterUpperButton.getY() + 7);
								freqEnterHigh.addValueChangedListener(new ValueChangedListener() {

									@Override
									public void valueChanged() {
										if (freqEnterHigh.getValue() > 0) {
											jitterRange[1] = String.valueOf(freqEnterHigh.getValue());
											updateJitterRange();
											updateUI();
										}
									}
								});
								found = true;
							}
							if (winJitt.clickClose(x, y)) {
								ConfigManager.getConfig().getMainPlotConfiguration().wStat.vis = false;
								
								Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(n, s), -1);
								found = true;
							} else {
								if (winJitt.click(x, y)) {
									Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, n + 1), 1);
									found = true;
								}
							}
						}
						break;
					case LEGEND:
						if (showLegend) {
							if (winLege.clickClose(x, y)) {
								ConfigManager.getConfig().getMainPlotConfiguration().wLeg.vis = false;
								
								Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(n, s), -1);
								found = true;
							} else {
								if (winLege.click(x, y)) {
									Collections.rotate(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.subList(0, n + 1), 1);
									found = true;
								}
							}
						}
						break;
					}
					
					// n advances after the switch, so it pointed at the entry just handled; the
					// loop stops at the first entry that took the press and repaints once.
					n++;
					if (found) {
						updateUI();
						break;
					}
				}
			}
			// Only a press that touched nothing marks zooming; a press on a window leaves it
			// false, so a following drag can move that window.
			if (!found) {
				zooming = true;
			}
		}
		
		//End of Mouse pressed event
		
		//Mouse released event
		@Override
		public void mouseReleased(MouseEvent e) {
			// Ends both gestures: drops the dragged window, restores the chart zooming that the
			// drag turned off and saves the ten window coordinates, which rewrites the file only
			// when they changed.
			selWin = null;
			zooming = false;
			setDomainZoomable(true);
			setRangeZoomable(true);
			setConfigIntArray(KEY_WINDOW_POSITIONS, getWinPositions(), true);
		}
	};
	
	public Window selWin = null;
	public Window winChanged = null;
	
	/**
	 * Keeps hover flags current so controls redraw highlighted, and moves a floating window while
	 * it is dragged.
	 */
	private final MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
		// offset of the mouse inside the dragged window
		private int dx = 0, dy = 0;

		@Override
		public void mouseMoved(MouseEvent e) {
			if (!enableWindows) {
				return;
			}

			// Buttons are updated on every move, but a repaint happens only when a hover flag
			// actually changed, so plain cursor movement does not redraw the chart.
			boolean hoverUpdate = false;

			int x = e.getX();
			int y = e.getY();

			/*
			 * hover button windows
			 */

			// buttons
			List<Window> buttonWindows = Arrays.asList(new Window[] { buttonInfo, buttonStat, buttonMark, buttonSpur, buttonLege, buttonReset, buttonSettings });
			List<Window> mark = new ArrayList<>();
			Collections.addAll(mark, new Window[] { winMark, markerAddButton, markerDefaultButton, markerValueCheckBox, markerShowCheckBox });
			if (!markerFreqButtons.isEmpty()) {
				mark.addAll(markerFreqButtons);
			}
			if (!markerRemoveButtons.isEmpty()) {
				mark.addAll(markerRemoveButtons);
			}
			
			List<Window> spur = Arrays.asList(new Window[] {winSpur, spurShowCheckBox, spurUnitButton});
			List<Window> jitt = Arrays.asList(new Window[] {winJitt, jitterLowerButton, jitterUpperButton});
			
			List<Window> windows = new ArrayList<>();
			windows.addAll(mark);
			windows.addAll(spur);
			windows.addAll(jitt);
			windows.add(winInfo);
			windows.add(winLege);

			// button windows

			for (Window b : buttonWindows) {
				boolean hoverBefore = b.hover, hoverCloseBefore = b.hoverClose;
				b.updateHover(x, y);
				if (!((hoverBefore == b.hover) && (hoverCloseBefore == b.hoverClose)))
					hoverUpdate = true;
			}

			// All window hover flags are cleared first and then recomputed in drawOrder order; the
			// scan stops at the first entry whose flags changed, after one repaint.
			for (Window w : windows) {
				w.hover = false;
			}

			for (Config.plotWindows e1 : ConfigManager.getConfig().getMainPlotConfiguration().drawOrder) {
				
				switch(e1) {
				case DUT_INFO:
					/*
					 * hover basic information windows
					 */
					{
						boolean hoverBefore = winInfo.hover, hoverCloseBefore = winInfo.hoverClose;
						winInfo.updateHover(x, y);
						if (!(hoverBefore == winInfo.hover && hoverCloseBefore == winInfo.hoverClose))
							hoverUpdate = true;
					}
					break;
				case SPURS:
					/*
					 * hover spur windows
					 */
					for (Window w : spur) {
						boolean hoverBefore = w.hover, hoverCloseBefore = w.hoverClose;
						w.updateHover(x, y);
						if (!(hoverBefore == w.hover && hoverCloseBefore == w.hoverClose))
							hoverUpdate = true;
					}
					break;
				case MARKERS:
					/*
					 * hover markers windows
					 */
					for (Window w : mark) {
						boolean hoverBefore = w.hover, hoverCloseBefore = w.hoverClose;
						w.updateHover(x, y);
						if (!(hoverBefore == w.hover && hoverCloseBefore == w.hoverClose))
							hoverUpdate = true;
					}
					break;
				case STATISTICS:
					/*
					 * hover jitter windows
					 */
					for (Window w : jitt) {
						boolean hoverBefore = w.hover, hoverCloseBefore = w.hoverClose;
						w.updateHover(x, y);
						if (!(hoverBefore == w.hover && hoverCloseBefore == w.hoverClose))
							hoverUpdate = true;
					}
					break;
				case LEGEND:
					/*
					 * hover legend windows
					 */
					{
						boolean hoverBefore = winLege.hover, hoverCloseBefore = winLege.hoverClose;
						winLege.updateHover(x, y);
						if (!(hoverBefore == winLege.hover && hoverCloseBefore == winLege.hoverClose))
							hoverUpdate = true;
					}
					break;
				
				}
				if (hoverUpdate) {
					updateUI();
					break;
				}
			}
			
		}
		
		//End of Mouse motion event
		
		//Mouse dragged event
		@Override
		public void mouseDragged(MouseEvent e) {
			if (!enableWindows) {
				return;
			}

			int x = e.getX();
			int y = e.getY();
			// A window drag starts only when no marker is being moved, no window is held yet and
			// the press was not a zoom; the frontmost window under the cursor in drawOrder is
			// taken.
			boolean found = false;

			// see if a marker is currently selected
			if ((plotPanel.currentlySelectedMarker == null) && (selWin == null) && !zooming) {
				/*
				 * check windows
				 */
				
				for (Config.plotWindows w : ConfigManager.getConfig().getMainPlotConfiguration().drawOrder) {

					switch (w) {

					case DUT_INFO:
						if (winInfo.isAtWindow(x, y)) {
							selWin = winInfo;
							found = true;
						}
						break;
					case SPURS:
						if (winSpur.isAtWindow(x, y)) {
							selWin = winSpur;
							found = true;
						}
						break;
					case MARKERS:
						if (winMark.isAtWindow(x, y)) {
							selWin = winMark;
							found = true;
						}
						break;
					case STATISTICS:
						if (winJitt.isAtWindow(x, y)) {
							selWin = winJitt;
							found = true;
						}
						break;
					case LEGEND:
						if (winLege.isAtWindow(x, y)) {
							selWin = winLege;
							found = true;
						}
						break;
					}
					if (found) {
						break;
					}
				}

				// dx and dy keep the cursor's offset from the window's stored origin, so the
				// window does not jump to the cursor. Zooming is switched off so the chart does
				// not treat the drag as a zoom.
				if (selWin != null) {
					dx = (x - selWin.x) - plotX;
					dy = (y - selWin.y) - plotY;
					setDomainZoomable(false);
					setRangeZoomable(false);
				}
			}

			// A drag that picked no window, or during which zooming is still on, is left to the
			// chart.
			if ((selWin == null) || isDomainZoomable() || isRangeZoomable()) {
				return;
			}

			// Clamping the cursor keeps the stored x between 0 and plotW - w and y between 0 and
			// plotH - h. Example: plotX 70, plotW 680, w 260 and dx 30 give cursor limits 100 to
			// 520 and x offsets 0 to 420.
			int minX = plotX + dx;
			int maxX = (plotX + dx) + plotW - selWin.w;
			int minY = plotY + dy;
			int maxY = (plotY + dy) + plotH - selWin.h;

			if (x < minX) {
				x = minX;
			} else if (x > maxX) {
				x = maxX;
			}
			if (y < minY) {
				y = minY;
			} else if (y > maxY) {
				y = maxY;
			}

			selWin.x = (x - dx) - plotX;
			selWin.y = (y - dy) - plotY;

			// Snapping may replace the clamped position with one 5 pixels beside a neighbouring
			// window.
			snapWindows(selWin);
		}
	};

	/**
	 * Collects the labels created by setEnableWindows.
	 */
	List<Component> componentList = new ArrayList<>();
	private boolean showButtons = true;
	/**
	 * Turns the floating windows, toggle buttons and their mouse handling on; the constructor sets
	 * it from phaseNoisePlot.
	 */
	private boolean enableWindows = false;

	/**
	 * Stroke widths: 1 for horizontal markers and outlines, 2 for the pulse line, 3 and 5 for the
	 * legend samples of unselected and selected traces.
	 */
	private final BasicStroke stroke = new BasicStroke(1f);
	private final BasicStroke wideStroke = new BasicStroke(2f);
	private final BasicStroke ultraWideStroke = new BasicStroke(3f);
	private final BasicStroke ultraWideSelectedStroke = new BasicStroke(5f);
	/**
	 * The close cross centre lies 7.5 pixels in from the window's top-right corner and the cross
	 * spans 5 pixels; drawWindow and Window.isAtClose both use these values.
	 */
	private static final double closeWindowOffset = 7.5;
	private static final double closeWindowSize = 5;
	private static final int MARKERSIZE = 3;
	
	/**
	 * DUT info values copied from the selected data set by setDataInformation.
	 */
	private double currentGain, kphiA, kphiB, sensA, sensB, pllBW, measurementTime;
	private String date;
	private int corr, aver;
	/**
	 * Decide which DUT info rows are drawn and how tall the DUT info window is.
	 */
	private boolean showSignal, showGain, showKphi, showSens, showBW, isFFTMode;
	private boolean validSel = false;
	private boolean pulsed = false;
	private double pulseRate, dutyCycle, pulseWidth;
	/**
	 * Number of entries in legendList after refreshLegend; it sizes the legend window and bounds
	 * the legend drawing loop.
	 */
	private int nLegendCount;
	private final ArrayList<LegendEntry> legendList = new ArrayList<>(); 
	/**
	 * Every data set passed to setLegend, visible or not; refreshLegend filters them into
	 * legendList.
	 */
	private final ArrayList<PlotDataset2> legendListFull = new ArrayList<>();
	private String timeStamp;
	private boolean showMarkerNumbersTop = false;
	private boolean showSpectrumMarkerList = false;

	/**
	 * Writes all properties to saveFile with a header comment, replacing the file. The lock on the
	 * panel keeps concurrent setters from interleaving writes; any failure is logged and the
	 * in-memory values stay unchanged.
	 */
	protected void storeConfigurationToFile() {
		synchronized (this) {
			try {
				FileOutputStream fos = new FileOutputStream(saveFile); // save
																		// the
																		// new
																		// Properties
																		// to
																		// file
				BufferedOutputStream bosW = new BufferedOutputStream(fos);
				try {
					configuration.store(bosW, "configuration file for APChartPanel2");
				} finally {
					if (bosW != null) {
						bosW.close();
					}
				}
			} catch (Exception e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * An omitted storeFile flag means store. A non-null value is written, and the file rewritten,
	 * only when it differs from the current string, so setting the same value again costs no file
	 * I/O.
	 */
	protected void setConfigString(String key, String value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		String current = configuration.getProperty(key);
		if((value != null || current != value) && (value == null || !value.equals(current))) {
			configuration.setProperty(key, value);
			if(store) {
				storeConfigurationToFile();
			}
		}
	}

	/**
	 * Stored as red,green,blue,alpha, for example opaque black as 0,0,0,255, the form
	 * getConfigColor reads back.
	 */
	protected void setConfigColor(String key, Color color, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, String.format("%d,%d,%d,%d", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()), store);
	}

	protected void setConfigInt(String key, int value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, String.format("%d", value), store);
	}

	/**
	 * %f writes six decimals in the default locale, for example 1e5 becomes 100000.000000;
	 * getConfigDouble parses this back.
	 */
	protected void setConfigDouble(String key, double value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, String.format("%f", value), store);
	}

	/**
	 * %b writes the text true or false.
	 */
	protected void setConfigBool(String key, boolean value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, String.format("%b", value), store);
	}

	protected void setConfigFloat(String key, float value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, String.format("%f", value), store);
	}

	protected void setConfigUnit(String key, ISample.eUnit value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		setConfigString(key, value.toEnumString(), store);
	}

	/**
	 * Writes the length first and then each value, for example {3, 7} becomes 2,3,7;
	 * getConfigIntArray uses the leading count to size its result.
	 */
	protected void setConfigIntArray(String key, int[] value, boolean... storeFile) {
		boolean store = storeFile.length == 0 ? true : storeFile[0];
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%d", value == null ? 0 : value.length));
		for (int v : value) {
			sb.append(String.format(",%d", v));
		}
		setConfigString(key, sb.toString(), store);
	}

	protected String getConfigString(String key) {
		return configuration.getProperty(key);
	}

	/**
	 * Falls back to the Dialog logical font when the key has no value.
	 */
	protected String getConfigFont(String key) {
		try {
			String result = getConfigString(key);
			return result == null ? "Dialog" : result;
		} catch (Exception e) {
			return "Dialog";
		}
	}

	/**
	 * Expects four comma-separated parts; a missing key or too few parts ends in the catch and
	 * yields white.
	 */
	protected Color getConfigColor(String key) {
		try {
			String[] parts = getConfigString(key).split(",");
			return new Color(Helper.parseInt(parts[0], 0), Helper.parseInt(parts[1], 0), Helper.parseInt(parts[2], 0), Helper.parseInt(parts[3], 0));
		} catch (Exception e) {
			return Color.WHITE;
		}
	}

	/**
	 * Missing or unparsable values are handed to Helper with the fallback shown here, 0, 0.0 or
	 * false.
	 */
	protected int getConfigInt(String key) {
		return Helper.parseInt(getConfigString(key), 0);
	}

	protected double getConfigDouble(String key) {
		return Helper.parseDouble(getConfigString(key), 0.0);
	}

	protected boolean getConfigBool(String key) {
		return Helper.parseBoolean(getConfigString(key), false);
	}

	protected float getConfigFloat(String key) {
		return (float) Helper.parseDouble(getConfigString(key), 0.0);
	}

	/**
	 * eUnit.valueOf throws for a null or unknown name, which is mapped to NO_UNIT.
	 */
	protected eUnit getConfigUnit(String key) {
		try {
			return eUnit.valueOf(getConfigString(key));
		} catch (Exception e) {
			return eUnit.NO_UNIT;
		}
	}

	/**
	 * Returns null when the key is absent or any part fails to parse. Example: 2,3,7 gives {3, 7};
	 * a leading count smaller than the number of values overruns the array and also returns null.
	 */
	protected int[] getConfigIntArray(String key) {
		if (getConfigString(key) == null)
			return null;
		try {
			String[] parsed = getConfigString(key).split(",");
			int[] values = new int[Integer.parseInt(parsed[0])];
			for (int i = 1; i < parsed.length; i++) {
				values[i - 1] = Integer.parseInt(parsed[i]);
			}
			return values;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * On first use creates the directory and an empty file, seeds a default for every key and
	 * stores them; otherwise loads the file as is, so keys absent from an older file fall back to
	 * the typed getters' defaults.
	 */
	private void loadConfigFromFile() {
		// open config file
		if (!saveFile.exists()) {
			saveFile.getParentFile().mkdirs();
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			configuration.setProperty(KEY_XLOG, "true");
			configuration.setProperty(KEY_YLOG, "false");
			configuration.setProperty(KEY_XLABEL, "x");
			configuration.setProperty(KEY_XUNIT, "");
			configuration.setProperty(KEY_YLABEL, "y");
			configuration.setProperty(KEY_YUNIT, "");
			configuration.setProperty(KEY_XAUTO, "true");
			configuration.setProperty(KEY_YAUTO, "true");
			configuration.setProperty(KEY_XMIN, "10");
			configuration.setProperty(KEY_XMAX, "1e6");
			configuration.setProperty(KEY_YMIN, "-200");
			configuration.setProperty(KEY_YMAX, "0");
			configuration.setProperty(KEY_XDIV, "1e5");
			configuration.setProperty(KEY_YDIV, "10");
			configuration.setProperty(KEY_FONTSIZE_LABEL, "21.0");
			configuration.setProperty(KEY_FONTSIZE_TICK, "16.0");
			configuration.setProperty(KEY_FONTSIZE_CROSSHAIR, "16.0");
			configuration.setProperty(KEY_FONTSIZE_ACCESSORIES, "16.0");
			configuration.setProperty(KEY_FONT, "Dialog");
			configuration.setProperty(KEY_COLORBG, "255,255,255,255");
			configuration.setProperty(KEY_COLORGRID, "0,0,0,255");
			configuration.setProperty(KEY_SHOW_TRACENAME, "true");
			configuration.setProperty(KEY_SHOW_CROSSHAIR, "true");
			// The leading 10 is the count, followed by ten zeros, so setWinPositions accepts it
			// and places all five windows at offset 0,0.
			configuration.setProperty(KEY_WINDOW_POSITIONS, "10,0,0,0,0,0,0,0,0,0,0");
			storeConfigurationToFile();
		} else {
			try {
				InputStream s = new FileInputStream(saveFile);
				configuration.load(s);
				s.close();
			} catch (Exception e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Order matters: settings are loaded before anything reads them, and updateCrosshair runs
	 * before setAxes because setAxes ends in setFonts, which sets the crosshairs' fonts. The final
	 * setAxes call is forced, so both axes are replaced by this class's axis types.
	 */
	public APChartPanel2(File saveFile, PlotPanel plotPanel, JFreeChart chart, final boolean phaseNoisePlot) {
		super(chart);

		globalSyncList.add(this);

		this.saveFile = saveFile;
		loadConfigFromFile();
		configurePanel(this);
		
		updateCrosshair();

		// replace "Properties" location of popup menu by another location
		JMenuItem item = ((JMenuItem) getPopupMenu().getSubElements()[0]);
		ActionListener[] als = item.getActionListeners();
		for (int i = 0; i < als.length; i++) {
			item.removeActionListener(als[i]);
		}
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showUserConfigurationDialog();
			}
		});
		// rename the entry for saving a plot to disk
		JMenuItem saveItem = ((JMenuItem) ((JPopupMenu) ((JMenu) getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0]);
		saveItem.setText(Lang.get(Lang.Str.PLOT_CHOOSEFILE));

		chart.getXYPlot().setAxisOffset(new RectangleInsets(10, 0, 0, 0));

		this.plotPanel = plotPanel;
		this.phaseNoisePlot = phaseNoisePlot;

		// base chart
		hMarkers = Collections.synchronizedList(new ArrayList<Marker2>());
		// Wrapped as synchronized lists; the drawing code additionally locks each list while
		// iterating it.
		markers = Collections.synchronizedList(new ArrayList<Marker>());
		spurList = Collections.synchronizedList(new ArrayList<Spur2>());

		showStatistics = false;
		jitterData = false;
		jitter = 0;
		intPhn = 0;
		pmRad = 0;
		fm = 0;
		fC = 0;
		windowColor = new Color(1f,1f,1f);
		dataName = "";
		selMark = new HashSet<Marker>();
		// Only phase-noise plots get the floating windows, toggle buttons and window mouse
		// handling.
		setEnableWindows(phaseNoisePlot);
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseMotionListener);

		// Axis settings come from the file or the seeded defaults and are validated again by
		// setAxes.
		boolean xLog = getConfigBool(KEY_XLOG);
		boolean yLog = getConfigBool(KEY_YLOG);
		boolean xAuto = getConfigBool(KEY_XAUTO);
		boolean yAuto = getConfigBool(KEY_YAUTO);
		double xMin = getConfigDouble(KEY_XMIN);
		double xMax = getConfigDouble(KEY_XMAX);
		double yMin = getConfigDouble(KEY_YMIN);
		double yMax = getConfigDouble(KEY_YMAX);
		double xDiv = getConfigDouble(KEY_XDIV);
		double yDiv = getConfigDouble(KEY_YDIV);
		
		setEnableCrosshair(getConfigBool(KEY_SHOW_CROSSHAIR));

		setAxes(true, xAuto, xLog, xMin, xMax, xDiv, yAuto, yLog, yMin, yMax, yDiv);

		// set window positions
		setWinPositions(getConfigIntArray(KEY_WINDOW_POSITIONS));
	}
	
	
	/**
	 * Stores the flag at once and rebuilds the overlay; returning this lets calls be chained.
	 */
	public APChartPanel2 setEnableCrosshair(boolean b) {
		showCrosshair = b;
		setConfigBool(KEY_SHOW_CROSSHAIR, showCrosshair, true);
		
		updateCrosshair();
		
		return this;
	}
	
	/**
	 * New Crosshair objects are created on every call and replace the old ones in the overlay.
	 * The overlay and the mouse listener are added or removed with the crosshair flag.
	 */
	private void updateCrosshair() {
		// Labels are generated whenever the overlay paints, so they show the unit stored under the
		// x and y unit keys at that moment; x values pass through UnitConverter with 5 digits, y
		// values use two decimals.
		Color crossHairColor = new Color(1f, 1f, 1f, 0.85f);
		
		xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0));
		xCrosshair.setLabelBackgroundPaint(crossHairColor);
		xCrosshair.setLabelPaint(Color.GRAY);
		xCrosshair.setLabelVisible(true);
		xCrosshair.setLabelOutlineVisible(false);
		xCrosshair.setLabelFont(xCrosshair.getLabelFont().deriveFont(getConfigFloat(KEY_FONTSIZE_CROSSHAIR)));
		xCrosshair.setLabelGenerator(new CrosshairLabelGenerator() {
			
			@Override
			public String generateLabel(Crosshair crosshair) {
				return UnitConverter.val2Str(crosshair.getValue(), 5, getConfigUnit(KEY_XUNIT).toString());
			}
		});
		
		yCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0));
		yCrosshair.setLabelBackgroundPaint(crossHairColor);
		yCrosshair.setLabelPaint(Color.GRAY);
		yCrosshair.setLabelVisible(true);
		yCrosshair.setLabelOutlineVisible(false);
		yCrosshair.setLabelFont(yCrosshair.getLabelFont().deriveFont(getConfigFloat(KEY_FONTSIZE_CROSSHAIR)));
		yCrosshair.setLabelGenerator(new CrosshairLabelGenerator() {
			
			@Override
			public String generateLabel(Crosshair crosshair) {
				return String.format("%.2f %s", crosshair.getValue(), getConfigUnit(KEY_YUNIT).toString());
			}
		});
		
		// Clearing first keeps exactly one crosshair per axis, and removing the overlay before the
		// conditional add keeps it from being added twice.
		crosshairOverlay.clearDomainCrosshairs();
		crosshairOverlay.clearRangeCrosshairs();
		crosshairOverlay.addDomainCrosshair(xCrosshair);
		crosshairOverlay.addRangeCrosshair(yCrosshair);
		removeOverlay(crosshairOverlay);
		if(showCrosshair) {
			addChartMouseListener(overlayChartMouseListener);
			addOverlay(crosshairOverlay);
		} else {
			removeChartMouseListener(overlayChartMouseListener);
		}
	}

	/**
	 * Replaces ChartPanel's auto-range reset: the stored settings are applied again, so an axis
	 * with auto off returns to its configured minimum and maximum. forceChange is false, so an
	 * axis is only replaced when its log flag changed.
	 */
	@Override
	public void restoreAutoBounds() {
		boolean xLog = getConfigBool(KEY_XLOG);
		boolean yLog = getConfigBool(KEY_YLOG);
		boolean xAuto = getConfigBool(KEY_XAUTO);
		boolean yAuto = getConfigBool(KEY_YAUTO);
		double xMin = getConfigDouble(KEY_XMIN);
		double xMax = getConfigDouble(KEY_XMAX);
		double yMin = getConfigDouble(KEY_YMIN);
		double yMax = getConfigDouble(KEY_YMAX);
		double xDiv = getConfigDouble(KEY_XDIV);
		double yDiv = getConfigDouble(KEY_YDIV);

		setAxes(false, xAuto, xLog, xMin, xMax, xDiv, yAuto, yLog, yMin, yMax, yDiv);
	}

	/**
	 * The four sizes are set without a file write; the font-name call that follows rewrites the
	 * file, which per setConfigString happens only when the name changed. Sizes are truncated to
	 * whole points, for example 21.5 becomes 21. The accessories size is only stored here and read
	 * by the drawing code.
	 */
	public void setFonts(String fontName, float fontSizeAxisLabels, float fontSizeAxisTick, float fontSizeCrosshairLabel,
			float fontSizeAccessories) {
		setConfigFloat(KEY_FONTSIZE_LABEL, fontSizeAxisLabels, false);
		setConfigFloat(KEY_FONTSIZE_TICK, fontSizeAxisTick, false);
		setConfigFloat(KEY_FONTSIZE_CROSSHAIR, fontSizeCrosshairLabel, false);
		setConfigFloat(KEY_FONTSIZE_ACCESSORIES, fontSizeAccessories, false);
		setConfigString(KEY_FONT, fontName, true);

		XYPlot plot = getChart().getXYPlot();
		plot.getRangeAxis().setLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeAxisLabels));
		plot.getDomainAxis().setLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeAxisLabels));

		plot.getRangeAxis().setTickLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeAxisTick));
		plot.getDomainAxis().setTickLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeAxisTick));
		
		xCrosshair.setLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeCrosshairLabel));
		yCrosshair.setLabelFont(new Font(fontName, Font.PLAIN, (int) fontSizeCrosshairLabel));

		updateUI();
	}

	/**
	 * Cleans the inputs, stores them, then updates the plot axes and fonts; only the last of the
	 * stores writes the file.
	 */
	public void setAxes(boolean forceChange, boolean xAuto, boolean xLog, double xMin, double xMax, double xDiv, boolean yAuto, boolean yLog,
			double yMin, double yMax, double yDiv) {
		// The change flags must be computed before the new flags are stored below, otherwise the
		// comparison would always see equal values.
		boolean linMod = forceChange ? true : xLog ^ getConfigBool(KEY_XLOG);
		boolean logMod = forceChange ? true : yLog ^ getConfigBool(KEY_YLOG);

		// A log axis needs a positive minimum, an empty or inverted range is widened to one unit,
		// and a non-positive division becomes 10. Example: xLog with xMin 0 and xMax 0 gives a
		// range of 1 to 2.
		if (xLog && (xMin <= 0)) {
			xMin = 1;
		}
		if (yLog && (yMin <= 0)) {
			yMin = 1;
		}

		if (xMin >= xMax) {
			xMax = xMin + 1;
		}
		if (yMin >= yMax) {
			yMax = yMin + 1;
		}

		if (xDiv <= 0) {
			xDiv = 10;
		}
		if (yDiv <= 0) {
			yDiv = 10;
		}

		setConfigBool(KEY_XAUTO, xAuto, false);
		setConfigBool(KEY_XLOG, xLog, false);
		setConfigDouble(KEY_XMIN, xMin, false);
		setConfigDouble(KEY_XMAX, xMax, false);
		setConfigDouble(KEY_XDIV, xDiv, false);
		setConfigBool(KEY_YAUTO, yAuto, false);
		setConfigBool(KEY_YLOG, yLog, false);
		setConfigDouble(KEY_YMIN, yMin, false);
		setConfigDouble(KEY_YMAX, yMax, false);
		setConfigDouble(KEY_YDIV, yDiv, true);

		XYPlot plot = getChart().getXYPlot();

		// Axes are replaced only when forced or when the scale type changes, since a new axis
		// starts with default range and tick settings; the old label is carried over.
		if (linMod) {
			String xLabel = plot.getDomainAxis().getLabel();
			if (xLog) {
				plot.setDomainAxis(new APLogarithmicAxis(xLabel));
			} else {// xLin
				plot.setDomainAxis(new APLinearAxis(xLabel));
			}
		}
		ValueAxis axis;
		axis = plot.getDomainAxis();
		// Auto mode lets JFreeChart choose range and ticks without forcing zero into the range.
		// Manual mode sets range and tick size only when they differ, avoiding needless change
		// events; the tick size applies only to a NumberAxis, so a log axis ignores the division.
		if (xAuto) {
			axis.setAutoRange(true);
			axis.setAutoTickUnitSelection(true);
			if (axis instanceof NumberAxis) {
				((NumberAxis) axis).setAutoRangeIncludesZero(false);
			}
		} else {
			axis.setAutoRange(false);
			if ((xMin != axis.getRange().getLowerBound()) || (xMax != axis.getRange().getUpperBound())) {
				axis.setRange(xMin, xMax);
			}
			if (axis instanceof NumberAxis) {
				if (xDiv != ((NumberAxis) axis).getTickUnit().getSize()) {
					((NumberAxis) axis).setTickUnit(new NumberTickUnit(xDiv));
				}
			}
		}

		if (logMod) {
			String yLabel = plot.getRangeAxis().getLabel();
			if (yLog) {
				plot.setRangeAxis(new APLogarithmicAxis(yLabel));
			} else {// yLin
				plot.setRangeAxis(new APLinearAxis(yLabel));
			}
		}
		axis = plot.getRangeAxis();
		if (yAuto) {
			axis.setAutoRange(true);
			axis.setAutoTickUnitSelection(true);
			if (axis instanceof NumberAxis) {
				((NumberAxis) axis).setAutoRangeIncludesZero(false);
			}
		} else {
			axis.setAutoRange(false);
			if ((yMin != axis.getRange().getLowerBound()) || (yMax != axis.getRange().getUpperBound())) {
				axis.setRange(yMin, yMax);
			}
			if (axis instanceof NumberAxis) {
				if (yDiv != ((NumberAxis) axis).getTickUnit().getSize()) {
					((NumberAxis) axis).setTickUnit(new NumberTickUnit(yDiv));
				}
			}
		}

		// apply the stored fonts
		float labelSize = getConfigFloat(KEY_FONTSIZE_LABEL);
		float tickLabelSize = getConfigFloat(KEY_FONTSIZE_TICK);
		float crosshairLabelSize = getConfigFloat(KEY_FONTSIZE_CROSSHAIR);
		float accessoriesFontSize = getConfigFloat(KEY_FONTSIZE_ACCESSORIES);

		// The stored fonts are applied again because a replaced axis starts with its class's
		// default label and tick fonts.
		setFonts(getConfigFont(KEY_FONT), labelSize, tickLabelSize, crosshairLabelSize, accessoriesFontSize);
	}

	/**
	 * A double click left of the data area opens the settings dialog on page 2, one below it on
	 * page 1, and elsewhere nothing happens. The draw size limits of 10 to 5000 pixels let
	 * ChartPanel draw at the panel's own size instead of scaling.
	 */
	private void configurePanel(ChartPanel panel) {
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() == 2) {
					boolean leftOfData = event.getX() < panel.getScreenDataArea().getX();
					boolean belowData = event.getY() > panel.getScreenDataArea().getY() + panel.getScreenDataArea().getHeight();
					if (leftOfData) {
						showUserConfigurationDialog(2);
					} else {
						if (belowData) {
							showUserConfigurationDialog(1);
						}
					}
				}
			}
		});
		panel.setMinimumDrawHeight(10);
		panel.setMaximumDrawHeight(5000);
		panel.setMinimumDrawWidth(10);
		panel.setMaximumDrawWidth(5000);
	}

	public void showUserConfigurationDialog() {
		showUserConfigurationDialog(0);
	}

	private void showUserConfigurationDialog(int page) {
		new APPlotConfigDialog(null, this).showDialog(page);
	}

	protected void showSettings() {
		showUserConfigurationDialog(0);
	}

	/**
	 * An x of 10000 is clamped to the right edge at paint time. Each y is the previous window's y
	 * plus its last painted height plus 10; with heights of 100 this gives 0, 110, 220, 330 and
	 * 440. No repaint is triggered here, and the next mouse release saves the positions.
	 */
	protected void resetWindowPositions() {
		winInfo.x = 10000;
		winInfo.y = 0;
		winMark.x = 10000;
		winMark.y = winInfo.y + winInfo.h + borderY;
		winSpur.x = 10000;
		winSpur.y = winMark.y + winMark.h + borderY;
		winJitt.x = 10000;
		winJitt.y = winSpur.y + winSpur.h + borderY;
		winLege.x = 10000;
		winLege.y = winJitt.y + winJitt.h + borderY;
	}

	/**
	 * Any exception from the superclass is swallowed, so a refresh request never passes an error
	 * to its caller.
	 */
	@Override
	public void updateUI() {
		try {
			super.updateUI();
		} catch (Exception e) {
			// may be display exception due to time synchronization issues
		}
	}

	
	public List<Marker> getMarkers() {
		return markers;
	}
	
	/**
	 * Replaces the markers of the plot panel
	 */
	public void setMarkers(ArrayList<Marker> markers_, Object[] selM) {
		// Copies the given markers in under the list lock and grows both button lists to at least
		// one entry per marker; they are not shrunk here. Every element of selM is cast to Marker.
		synchronized (markers) {
			markers.clear();
			for (Marker m : markers_) {
				markers.add(m);
			}
			// every marker has its frequency and remove button in the marker window
			while (markerFreqButtons.size() < markers.size()) {
				markerFreqButtons.add(new Window(0, 0, 0, 0, false));
			}
			while (markerRemoveButtons.size() < markers.size()) {
				markerRemoveButtons.add(new Window(0, 0, 0, 0, false));
			}
		}

		selMark.clear();
		for (int i = 0; i < selM.length; i++) {
			selMark.add((Marker) selM[i]);
		}
		updateUI();
	}

	/**
	 * Replaces the horizontal markers; addHMarkers appends without clearing.
	 */
	public void setHMarkers(ArrayList<Marker2> markers_) {
		hMarkers.clear();
		for (Marker2 m : markers_) {
			hMarkers.add(m);
		}
		updateUI();
	}

	public void addHMarkers(ArrayList<Marker2> markers_) {
		for (Marker2 m : markers_) {
			hMarkers.add(m);
		}
		updateUI();
	}
	
	/**
	 * 
	 * @param showSpurs Show spurs in plot
	 * @param spurs List of spurs
	 */
	public void setSpurArray(boolean showSpurs, ArrayList<Spur2> spurs) {
		// A null list clears the spurs; the show flag is set either way and drives the spur check
		// box.
		synchronized (spurList) {
			spurList.clear();
			if(spurs != null) {
				spurList.addAll(spurs);
			}
		}
		showSpurValues = showSpurs;
		updateUI();
	}
	
	public List<Spur2> getSpurList(){
		return spurList;
	}

	/**
	 * The chart is painted first and the overlays on top of it; drawAdditionalStuff also
	 * recomputes the geometry the mouse handlers test against. An exception in the chart paint is
	 * swallowed so the overlays still appear.
	 */
	@Override
	public void paintComponent(Graphics g) {
		//redraws panel, draw axes, data, setup
		try {
			super.paintComponent(g);
		} catch (Exception e) {
			// may be to time synchronization issues
		}
		drawAdditionalStuff(g);
	}
	
	/**
	 * A null data name switches the statistics window to its no-dataset text on a white background
	 * but keeps the previous values and name.
	 */
	public void setJitter(String dataName_, boolean jitterAvailable, double fC_, double jitter_, double pmRad_, double fm_, double intPhn_, Range range, Color color) {
		if (dataName_ == null) {
			windowColor = new Color(1f,1f,1f);
			jitterData = false;
		} else {
			dataName = dataName_;
			windowColor = color;
			jitterData = jitterAvailable;
			jitter = jitter_;
			pmRad = pmRad_;
			fm = fm_;
			intPhn = intPhn_;
			fC = fC_;
		}
		updateUI();
	}

	/**
	 * Bundles the last values with the jitter range currently held by ConfigManager, not with the
	 * strings in jitterRange.
	 */
	public Jitter getJitter() {
		return new Jitter(fC, jitter, pmRad, fm, intPhn, new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]));
	}
	
	/**
	 * -1 signals that no jitter data is loaded.
	 */
	public double getJitterFrequency() {
		return jitterData ? fC : -1;
	}
	
	public void setShowJitter(boolean showJitter) {
		this.showStatistics = showJitter;
		try {
			updateUI();
		} catch (NullPointerException e) {
			// may be thrown due to time synchronization problems
		}
	}
	
	public void setShowBasicInformation(boolean show) {
		showBasicInformation = show;
		try {
			updateUI();
		} catch (NullPointerException e) {
			// may be thrown due to time synchronization problems
		}
	}

	/**
	 * Picks unit and decimals by magnitude, with the decimal separator of the default locale.
	 * Examples: 0.5 gives 0.50 Hz, 999 gives 999 Hz, 2500 gives 2.50 kHz, 25000 gives 25.0 kHz,
	 * 250000 gives 250 kHz, 5e6 gives 5.000000 MHz and 2e9 gives 2.000000000 GHz. Negative values
	 * take the first branch; unit names come from Lang.
	 */
	public static String getFreqStr(double freq) {
		String s = "";

		if (freq < 1) {
			s = String.format("%.2f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		} else if (freq < 1000) {
			s = String.format("%.0f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		} else if (freq < 10000) {
			s = String.format("%.2f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 100000) {
			s = String.format("%.1f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 1e6) {
			s = String.format("%.0f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 10e6) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else if (freq < 100e6) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else if (freq < 1e9) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else {
			s = String.format("%.9f %s", freq / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
		}

		return s;
	}

	/**
	 * Same ranges as getFreqStr with one more decimal below 1 MHz, for example 2500 gives 2.500
	 * kHz and 999 gives 999.0 Hz; from 1 MHz on the output matches getFreqStr.
	 */
	public static String getFreqStrPlus(double freq) {
		String s = "";

		if (freq < 1) {
			s = String.format("%.3f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		} else if (freq < 1000) {
			s = String.format("%.1f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		} else if (freq < 10000) {
			s = String.format("%.3f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 100000) {
			s = String.format("%.2f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 1e6) {
			s = String.format("%.1f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		} else if (freq < 10e6) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else if (freq < 100e6) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else if (freq < 1e9) {
			s = String.format("%.6f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		} else {
			s = String.format("%.9f %s", freq / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
		}

		return s;
	}

	public boolean isShowJitter() {
		return showStatistics;
	}
	
	public boolean isShowBasicInformation() {
		return showBasicInformation;
	}
	
	/**
	 * These setters only change the flags; the next repaint applies them.
	 */
	public void setShowMarkersList(boolean showMarkers_) {
		showMarkerList = showMarkers_;
	}

	public boolean isShowMarkerList() {
		return showMarkerList;
	}

	public void setShowSpurList(boolean showSpurList_) {
		this.showSpurList = showSpurList_;
	}
	
	public boolean isShowSpurList() {
		return showSpurList;
	}
	
	/**
	 * Enabling switches the panel to absolute layout and creates two labels in the accessories
	 * font size, which are only collected in componentList here. Disabling just clears the flag.
	 */
	public void setEnableWindows(boolean enableWindows_) {
		enableWindows = enableWindows_;
		if (enableWindows) {
			setLayout(null);
			JLabel label = new JLabel(" - ");
			JLabel text = new JLabel(Lang.get(Lang.Str.PLOT_WIN_STAT_RANGE) + ":");
			label.setFont(new Font(null, Font.PLAIN, (int)getConfigFloat(KEY_FONTSIZE_ACCESSORIES)));
			text.setFont(label.getFont());
			componentList.add(label);
			componentList.add(text);
			label.setForeground(new Color(0, 0, 0, 153));
			text.setForeground(new Color(0, 0, 0, 153));
		}
	}
	
	/**
	 * After the user confirms the printer dialog, prints the panel in landscape through
	 * print(Graphics, PageFormat, int); a printing failure is shown in a message dialog.
	 */
	public void createChartPrintJob() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.LANDSCAPE);
		pj.setPrintable(this, pf);

		if (pj.printDialog()) { // Bring up the dialog
			try {
				pj.print(); // Print the chart
			} catch (PrinterException e) {
				// something went wrong, e.g., no current printer
				javax.swing.JOptionPane.showMessageDialog(this, e);
			}
		}
	}

	/**
	 * Returns true even when the printer dialog is cancelled.
	 */
	@Override
	public boolean printOutChart() {
		createChartPrintJob();
		return true;
	}

	@Override
	public String getTitle() {
		TextTitle t = getChart().getTitle();
		return t == null ? null : t.getText();
	}

	@Override
	public void setTitle(String text) {
		getChart().setTitle(text);
	}

	/**
	 * Keeps the panel width and derives the height from the chosen aspect ratio, for example 900
	 * pixels wide at a ratio of 1.5 gives 600 high. Closing the dialog returns -1 and keeps the
	 * on-screen ratio; a non-positive ratio keeps the current height. Write errors are logged and
	 * the file is returned anyway.
	 */
	public File saveAsPNG(File f) {
		Dimension d = getSize();
		
		PlotPanel.AspectRatio[] values = new PlotPanel.AspectRatio[] {
				PlotPanel.AspectRatio.ORIGINAL,
				PlotPanel.AspectRatio.A4_LANDSCAPE,
				PlotPanel.AspectRatio.LETTER_LANDSCAPE
		};
		int n = JOptionPane.showOptionDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_MESSAGE),
				Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_TITLE), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
				null, values, values[0]);
		
		double ratio = 1.0 * d.width / d.height;
		if(n >= 0 && n < values.length) {
			ratio = values[n].ratio;
		}
		if(ratio > 0) {
			d.height = (int) (d.width / ratio);
		}
		
		BufferedImage image = renderImage(d.width, d.height);
		try {
			ImageIO.write(image, "png", f);
		} catch (IOException e) {
			Log.exception(e);
		}
		return f;
	}
	
	/**
	 * Phase-noise plots use the owner's save flow; other charts keep JFreeChart's own dialog.
	 */
	@Override
	public void doSaveAs() throws IOException { //do not use standard plot dialog
		if(phaseNoisePlot) {
			plotPanel.userSavePlotToFile();
		} else {
			super.doSaveAs();
		}
	}

	/**
	 * Uses the same aspect-ratio choice as saveAsPNG; the rendered image is put on the system
	 * clipboard as an image after the current contents are read and 50 ms pass. Failures are
	 * logged.
	 */
	public void doCopy() {
		Dimension d = getSize();
		
		PlotPanel.AspectRatio[] values = new PlotPanel.AspectRatio[] {
				PlotPanel.AspectRatio.ORIGINAL,
				PlotPanel.AspectRatio.A4_LANDSCAPE,
				PlotPanel.AspectRatio.LETTER_LANDSCAPE
		};
		int n = JOptionPane.showOptionDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_MESSAGE),
				Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_TITLE), JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE,
				null, values, values[0]);
		
		double ratio = 1.0 * d.width / d.height;
		if(n >= 0 && n < values.length) {
			ratio = values[n].ratio;
		}
		if(ratio > 0) {
			d.height = (int) (d.width / ratio);
		}
		
		BufferedImage image = renderImage(d.width, d.height);
		try {
			Clipboard clp = Toolkit.getDefaultToolkit().getSystemClipboard();
			clp.getContents(this);
			ThreadManager.sleepMs(50);
			clp.setContents(new ImageSelection(image), null);
		} catch (Exception e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Renders through the print path into an ARGB image: the page format's imageable area is the
	 * whole image at the origin and the upscale is 1.0, so the panel is laid out at exactly width
	 * by height. The image is also placed on the system clipboard, and the plot colours are
	 * restored because printing forces a white background.
	 */
	public BufferedImage renderImage(final int width, final int height) {
		Color bg = Color.white;
		getChart().setBackgroundPaint(bg);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		PageFormat f = new PageFormat() {
			@Override
			public double getImageableX() {
				return 0;
			}
			@Override
			public double getImageableY() {
				return 0;
			}
			@Override
			public double getImageableWidth() {
				return width;
			}
			@Override
			public double getImageableHeight() {
				return height;
			}
		};
		
		print(image.getGraphics(), f, 0, 1.0);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
		
		// reset background
		refreshPlotColors();
		
		return image;
	}
	
	/**
	 * Printer jobs are laid out at 1.5 times the imageable size and scaled down, which gives the
	 * chart more room so text and lines come out smaller on paper.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		return print(g, pf, pageIndex, 1.5);
	}
	
	/**
	 * Only page 0 exists. The panel is resized to the imageable size times upscale, the graphics
	 * is moved to the imageable origin and scaled by 1/upscale, and the panel is painted with
	 * toggle buttons and crosshair hidden. Example: 648 by 468 at 1.5 is laid out at 972 by 702.
	 * Size, buttons, crosshair and colours are restored afterwards; the crosshair toggles also
	 * rewrite its stored setting.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex, double upscale) {
		if (pageIndex != 0) {
			return NO_SUCH_PAGE;
		}

		Color bg = Color.white;
		getChart().setBackgroundPaint(bg);

		Graphics2D g2 = (Graphics2D) g;

		double image_x = pf.getImageableX(), image_y = pf.getImageableY();
		double image_width = pf.getImageableWidth() * upscale, image_height = pf.getImageableHeight() * upscale;

		Dimension oldDim = getSize();

		setSize((int) image_width, (int) image_height);

		g2.translate(image_x, image_y);
		g2.scale(1.0 / upscale, 1.0 / upscale);
		boolean uiButtons = isShowButtons();
		boolean xhair = showCrosshair;
		setShowButtons(false);
		setEnableCrosshair(false);

		paintComponent(g2);

		setShowButtons(uiButtons);
		setEnableCrosshair(xhair);
		setSize(oldDim);

		refreshPlotColors();

		return PAGE_EXISTS;
	}

	private void setShowButtons(boolean enable) {
		showButtons = enable;
	}

	private boolean isShowButtons() {
		return showButtons;
	}

	/**
	 * Ten values as x,y pairs in the order info, statistics, markers, spurs, legend;
	 * setWinPositions reads the same order.
	 */
	public int[] getWinPositions() {
		return new int[] { winInfo.x, winInfo.y, winJitt.x, winJitt.y, winMark.x, winMark.y, winSpur.x, winSpur.y, winLege.x, winLege.y };
	}

	/**
	 * Anything other than exactly ten values is ignored. Accepted positions are also stored, which
	 * rewrites the file only when they changed.
	 */
	public void setWinPositions(final int[] pos) {
		if (pos == null || pos.length != 10) {
			return;
		}
		winInfo.x = pos[0];
		winInfo.y = pos[1];
		winJitt.x = pos[2];
		winJitt.y = pos[3];
		winMark.x = pos[4];
		winMark.y = pos[5];
		winSpur.x = pos[6];
		winSpur.y = pos[7];
		winLege.x = pos[8];
		winLege.y = pos[9];

		setConfigIntArray(KEY_WINDOW_POSITIONS, pos, true);
	}

	/**
	 * Strings that do not parse fall back to ConfigManager's current bounds. The pair then passes
	 * through PlotPanel.checkJitterRange before it is stored in ConfigManager and handed to
	 * plotPanel.
	 */
	private void updateJitterRange() {
		double [] tmp = {0,0};
		tmp[0] = Helper.parseDouble(jitterRange[0], ConfigManager.getJitterRange()[0]);
		tmp[1] = Helper.parseDouble(jitterRange[1], ConfigManager.getJitterRange()[1]);
		
		PlotPanel.checkJitterRange(tmp);
		
		ConfigManager.setJitterRange(tmp[0], tmp[1]);
		plotPanel.setJitterRange(tmp[0], tmp[1]);
	}

	/**
	 * Draws everything above the chart and recomputes the layout the mouse handlers use: inner
	 * plot bounds, window sizes and clamped positions, button positions and control geometry.
	 * Markers and the spectrum marker list are drawn on every chart; everything after them needs
	 * enableWindows.
	 */
	private void drawAdditionalStuff(Graphics g) {
		float fontSize = getConfigFloat(KEY_FONTSIZE_ACCESSORIES);

		Rectangle2D screenArea = getScreenDataArea();
		XYPlot plot = getChart().getXYPlot();
		Range domainRange = plot.getDomainAxis().getRange();
		Range rangeRange = plot.getRangeAxis().getRange();

		g.setFont(new Font(getConfigFont(KEY_FONT), Font.PLAIN, (int)fontSize));
		FontMetrics fm = g.getFontMetrics();
		
		
		// plot area bounds
		plotY = (int) plot.getRangeAxis().valueToJava2D(rangeRange.getUpperBound(), screenArea, plot.getRangeAxisEdge());
		plotH = (int) screenArea.getHeight();
		plotX = (int) plot.getDomainAxis().valueToJava2D(domainRange.getLowerBound(), screenArea, plot.getDomainAxisEdge());
		plotW = (int) screenArea.getWidth();

		// These are the data area's edges before the border inset; marker lines use them to span
		// the full data area.
		int maxY1 = plotY;
		int maxY2 = plotY + plotH;
		int maxX1 = plotX;
		int maxX2 = plotX + plotW;

		// plotX and plotY, taken from the domain minimum and range maximum, are the data area's
		// top-left corner for non-inverted axes; the border inset gives the inner rectangle.
		// Example: a data area at 60,40 sized 700 by 400 gives plotX 70, plotY 50, plotW 680 and
		// plotH 380.
		plotX += borderX;
		plotY += borderY;
		plotW -= 2 * borderX;
		plotH -= 2 * borderY;
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// draw markers
		// diagram marker
		if (showMarkers) {
			synchronized (markers) {
				for (Marker marker : markers) {

					//move delta markers
					for (DeltaMarker dm : marker.getDeltas()) {
						// Delta marker points are refreshed before the range check, so they follow
						// axis changes even when their main marker is off-screen.
						final double x = plot.getDomainAxis().valueToJava2D(dm.getFrequency(), screenArea, plot.getDomainAxisEdge());
						final double y = plot.getRangeAxis().valueToJava2D(dm.getCurrentValue(), screenArea, plot.getRangeAxisEdge());
						dm.getPoint().setLocation(x, y);
					}
					
					// Markers outside the visible domain are skipped; horizontal markers below
					// follow the same rule on the range axis.
					if ((marker.getFrequency() < domainRange.getLowerBound()) || (marker.getFrequency() > domainRange.getUpperBound())) {
						continue;
					}
					
					drawMarker(g, marker, maxY2, maxY1);
				}
			}
		}

		// horizontal markers
		g2.setStroke(stroke);
		synchronized (hMarkers) {
			for (Marker2 marker : hMarkers) {
				if ((marker.getPosition() < rangeRange.getLowerBound()) || (marker.getPosition() > rangeRange.getUpperBound())) {
					continue;
				}
				drawHMarker(g, marker, maxX1, maxX2);
			}
		}
		
		if(pulsed) {
			drawPulsedOverlay(g, maxY2, maxY1);
		}
		// number of text lines in the DUT info window
		int c0 = (showBW ? 0 : 1) + (showKphi ? 0 : 1) + (showSens ? 0 : 1);
		int c1 = (showSignal ? 0 : 2) + (showGain ? 0 : 1);
		int I = 7 - c0 - c1;
		// Every floating window gets the width of 37 letters a in the accessories font.
		int len = fm.stringWidth("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		
		Window wI = winInfo;
		Window wJ = winJitt;
		Window wMark = winMark;
		Window wLeg = winLege;
		
		winSpur.w = len;
		wLeg.w = len;
		wMark.w = len;
		wJ.w = len;
		wI.w = len;
		
		final int margin = 10;
		final int padding = 5;
		final int separ = 2;
		// Inner width for controls: the window width less three margins, used for the check box
		// and button offsets.
		int widthX = len - 2 * margin - margin;
		g.setFont(g.getFont().deriveFont(fontSize));
		int headHeight = fm.getAscent();
		int textLineHeight = fm.getHeight();
		int gap = fm.getLeading();

		// The spectrum marker list is drawn in a fixed 200 by 54 box 20 pixels inside the plot,
		// whether or not windows are enabled.
		if (showSpectrumMarkerList) {
			int posX = plotX + 20;
			int posY = plotY + 20;
			Rectangle r = new Rectangle(posX, posY, 200, 54);
			MarkerDrawService markerService = new MarkerDrawService(g2, markers, fm, r);
			markerService.drawMarkersWindow();
			markerService.drawMarkerLabels();
			markerService.drawMarkers(); //independent marker visualization
		}
		
		if (!enableWindows) {
			return;
		}

		//DUT info window
		wI.h = showBasicInformation ? margin + I * (fm.getHeight() + separ + gap) + fm.getAscent() + separ + 1 : 0;
		//Statistics window
		wJ.h = showStatistics ? margin + (jitterData ? 5 : 0) * (fm.getHeight() + separ + gap) + fm.getAscent() + separ + 1 : 0;
		//Marker window
		wMark.h = showMarkerList ? margin + markers.size() * (fm.getHeight() + separ + gap) + fm.getAscent() + margin : 0;
		//Spur window
		winSpur.h = showSpurList ? margin + spurList.size() * (fm.getHeight() + separ + gap) + fm.getAscent() + separ + 1 : 0;
		//Legend window
		wLeg.h = showLegend ? margin + nLegendCount * (fm.getHeight() + separ + gap) - 3 : 0;

		// Heights have just been recomputed; a hidden window gets 0, which also keeps click and
		// hover tests from hitting it. Positions are then clamped into the inner plot, for example
		// the starting x of 5000 with plotW 680 and width 260 becomes 420.
		wI.x = Math.min(Math.max(0, wI.x), plotW - wI.w);
		wJ.x = Math.min(Math.max(0, wJ.x), plotW - wJ.w);
		wMark.x = Math.min(Math.max(0, wMark.x), plotW - wMark.w);
		winSpur.x = Math.min(Math.max(0, winSpur.x), plotW - winSpur.w);
		wLeg.x = Math.min(Math.max(0, wLeg.x), plotW - wLeg.w);

		wI.y = Math.min(Math.max(0, wI.y), plotH - wI.h);
		wJ.y = Math.min(Math.max(0, wJ.y), plotH - wJ.h);
		wMark.y = Math.min(Math.max(0, wMark.y), plotH - wMark.h);
		winSpur.y = Math.min(Math.max(0, winSpur.y), plotH - winSpur.h);
		wLeg.y = Math.min(Math.max(0, wLeg.y), plotH - wLeg.h);

		// Toggle buttons sit right-aligned above the inner plot, 26 pixels up for 16-pixel
		// buttons. With plotW 800 the x offsets are 740 statistics, 675 spurs, 610 markers, 545
		// info, 480 legend, 315 reset and 210 settings.
		buttonStat.x = plotW - buttonStat.w;
		buttonStat.y = -buttonStat.h - margin;
		buttonSpur.x = plotW - 2 * buttonSpur.w - margin / 2;
		buttonSpur.y = -buttonSpur.h - margin;
		buttonMark.x = plotW - 3 * buttonMark.w - margin;
		buttonMark.y = -buttonMark.h - margin;
		buttonInfo.x = plotW - 4 * buttonInfo.w - 3 * margin / 2;
		buttonInfo.y = -buttonInfo.h - margin;
		buttonLege.x = plotW - 5 * buttonLege.w - 2 * margin;
		buttonLege.y = -buttonLege.h - margin;
		buttonReset.x = plotW - 6 * buttonStat.w - buttonReset.w - 5 * margin / 2;
		buttonReset.y = -buttonReset.h - margin;
		buttonSettings.x = plotW - 6 * buttonStat.w - 2 * buttonSettings.w - 3 * margin;
		buttonSettings.y = -buttonSettings.h - margin;

		g.setColor(Color.black);

		//draw button
		if(showButtons) {
			// Buttons are hidden during printing and image export through setShowButtons.
			drawToggleButtons(g, showBasicInformation, buttonInfo, Lang.get(Lang.Str.PLOT_BUTTON_DUTINFO));
			drawToggleButtons(g, showSpurList, buttonSpur, Lang.get(Lang.Str.PLOT_BUTTON_SPURS));
			drawToggleButtons(g, showMarkerList, buttonMark, Lang.get(Lang.Str.PLOT_BUTTON_MARKERS));
			drawToggleButtons(g, showStatistics, buttonStat, Lang.get(Lang.Str.PLOT_BUTTON_STATISTICS));
			drawToggleButtons(g, showLegend, buttonLege, Lang.get(Lang.Str.PLOT_BUTTON_LEGEND));
			drawToggleButtons(g, false, buttonReset, Lang.get(Lang.Str.PLOT_BUTTON_RESET));
			drawToggleButtons(g, false, buttonSettings, Lang.get(Lang.Str.PLOT_BUTTON_SETTINGS));
		}

		g.setFont(g.getFont().deriveFont(fontSize));
		// draw spurs

		synchronized (spurList) {
			// Spur numbers are drawn in blue, one point smaller than the accessories font, at each
			// spur's frequency and its peak value in the configured spur unit.
			g.setFont(g.getFont().deriveFont(fontSize - 1));
			g.setColor(Color.blue);
			for (int i = 0; i < spurList.size(); i++) {
				Spur2 spur = spurList.get(i);
				
				eUnit spurUnit = getSpurUnit();
				double peakPow = spur.getPeakValue(false, spurUnit);
				
				numberSpur(g, spur.getSpurFrequency(), peakPow, String.format("%d", i + 1));
			}
			
			g.setFont(g.getFont().deriveFont(fontSize));
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
		}
		
		// Painted from the back of drawOrder to the front, so entry 0 ends up on top; mousePressed
		// tests in the opposite order, so the visible window gets the click.
		for(int pos = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.size() - 1; pos >= 0; pos--) {
			
			switch(ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.get(pos)) {
			case DUT_INFO:
				drawDUTInfo(g, g2, padding, fm);
				break;
			case LEGEND:
				drawLegend(g, g2, padding, fontSize, headHeight, textLineHeight);
				break;
			case MARKERS:
				drawMarkerList(g, g2, padding, fm, fontSize, len, widthX);
				break;
			case SPURS:
				drawSpurs(g, g2, padding, fm, fontSize, len, widthX);
				break;
			case STATISTICS:
				drawStatistics(g, g2, padding, margin, fm, len);
				break;
			}
		}
		
		// Phase-noise plots get a stamp line just above the data area: time stamp, device and GUI
		// version for a valid selection, otherwise the no-data text.
		if(isPhaseNoisePlot()) {
			
			String stamp = String.format("%s", timeStamp == null ? "" : timeStamp);
			String gui = String.format("GUI v%s", guiVersion == null ? "-" : guiVersion);
			String dev = String.format("%s %s (v%s)", deviceDescription == null ? "" : deviceDescription,
					deviceSerial == null ? "" : deviceSerial,
					deviceFWVersion == null ? "" : deviceFWVersion);
			
			String result = validSel ? String.format("%s - %s - %s", stamp, dev, gui) : Lang.get(Lang.Str.PLOT_NODATASELSELECTED);
			
			int posX = (int) (screenArea.getX() + 2);
			int posY = (int) (screenArea.getY() - 2);
			
			//draw
			g.setFont(g.getFont().deriveFont(12f));
			g.setColor(Color.BLACK);
			
			g.drawString(result, posX, posY);
			
			//reset
			g.setFont(g.getFont().deriveFont(fontSize));
		}
	}

	/**
	 * Draws one table row at line i + 1: marker number, then position and value right-aligned at
	 * 100 and 200 pixels; when the delta marker is also shown, the frequency difference and the
	 * value difference in dB follow at 300 and 380 pixels.
	 */
	private void drawSpectrumMarker(Graphics g, Marker m, Marker mDelta, int i, int posX, int posY, int textLineHeight, FontMetrics fm) {
		g.setColor(Color.black);
		g.drawString(String.valueOf(m.number), posX, posY + (i + 1) * textLineHeight);
		if(m.isShowMarker()) {
			g.setColor(m.getColor());
			String s = m.getPositionString();
			g.drawString(s, posX + 100 - fm.stringWidth(s), posY + (i + 1) * textLineHeight);
			String r = m.getValueString();
			g.drawString(r, posX + 200 - fm.stringWidth(r), posY + (i + 1) * textLineHeight);
			//draw delta
			if(mDelta.isShowMarker()) {
				g.setColor(mDelta.getColor());
				String freqStr = Helper.f2S(mDelta.getFrequency() - m.getFrequency());
				g.drawString(freqStr, posX + 300 - fm.stringWidth(freqStr), posY + (i + 1) * textLineHeight);
				String dVal = String.format("%.1f %s", mDelta.getCurrentValue() - m.getCurrentValue(), "dB");
				g.drawString(dVal, posX + 380 - fm.stringWidth(dVal), posY + (i + 1) * textLineHeight);
			}
		}
	}

	/**
	 * Draws a box with pulse rate, pulse width and duty cycle whose right edge ends 5 pixels left
	 * of the pulse-rate frequency and whose top sits 15 pixels below the data top, plus a 2-pixel
	 * vertical line at that frequency over the full data height.
	 */
	private void drawPulsedOverlay(Graphics g, int maxY2, int maxY1) {
		Graphics2D g2 = (Graphics2D) g;
    	String pulseRateS = String.format("%s", UnitConverter.freq2Str(pulseRate));
    	String dCS = String.format("%.1f%%", dutyCycle * 100);
    	String pWS = String.format("%s", UnitConverter.val2Str(pulseWidth, 3, "s"));
    	String pulseRateDesc = Lang.get(Lang.Str.PLOT_PULSERATE) + ":";
    	String pWidthDesc = Lang.get(Lang.Str.PLOT_PULSEWIDTH) + ":";
    	String dCDesc = Lang.get(Lang.Str.PLOT_PULSEDUTYCYYCLE) + ":";
    	
    	Rectangle2D screenArea = getScreenDataArea();
    	XYPlot plot = getChart().getXYPlot();
		
		//Calculate string sizes
		g.setFont(g.getFont().deriveFont(getConfigFloat(KEY_FONTSIZE_ACCESSORIES)));
    	FontMetrics fm = g.getFontMetrics();
    	int strHeightPrescalerCorSimple = (int) (fm.getAscent() * 0.9);
    	int pulseRateStrWidth = fm.stringWidth(pulseRateS);
    	int dCStrWidth = fm.stringWidth(dCS);
    	int pWStrWidth = fm.stringWidth(pWS);
    	int pulseRateDescWidth = fm.stringWidth(pulseRateDesc);
    	int pWDescWidth = fm.stringWidth(pWidthDesc);
    	int dCDescWidth = fm.stringWidth(dCDesc);
    	int valueStrWidth = Math.max(Math.max(pulseRateStrWidth, pWStrWidth), dCStrWidth);
    	int descWidth = Math.max(Math.max(pulseRateDescWidth, pWDescWidth), dCDescWidth);
    	// Box width is the caption column plus the value column plus 20 pixels of padding; height
    	// is three text lines plus 10.
    	int boxWidth = 10 + descWidth + 10 + valueStrWidth;
    	int boxHeight = 10 + 3 * fm.getHeight();
    	
    	//draw box
		int x0 = (int) plot.getDomainAxis().valueToJava2D(pulseRate, screenArea, plot.getDomainAxisEdge()) - boxWidth - 5;
		int y0 = maxY1 + 15;
		
		Color backgroundColor = new Color(1f, 1f, 1f , 0.7f);
		g.setColor(Helper.brighter(backgroundColor, 0.1));
		g.fillRect(x0 + 1, y0 + 1, boxWidth, boxHeight);
        g.setColor(new Color(0f, 0f, 0f, 0.3f));
        g.drawRect(x0 +1, y0 + 1, boxWidth, boxHeight);
		
        //draw strings
        g.setColor(Color.black);
		int margin = 5;
		g.drawString(pulseRateDesc, x0 + 1 + margin, y0 + 1 + margin + strHeightPrescalerCorSimple);
		g.drawString(pWidthDesc, x0 + 1 + margin, y0 + 1 + margin + strHeightPrescalerCorSimple + 1 * fm.getHeight());
		g.drawString(dCDesc, x0 + 1 + margin, y0 + 1 + margin + strHeightPrescalerCorSimple + 2 * fm.getHeight());
		g.drawString(pulseRateS, x0 + margin + descWidth + 10, y0 + 1 + margin + strHeightPrescalerCorSimple);
		g.drawString(pWS, x0 + margin + descWidth + 10, y0 + 1 + margin + strHeightPrescalerCorSimple + 1 * fm.getHeight());
		g.drawString(dCS, x0 + margin + descWidth + 10, y0 + 1 + margin + strHeightPrescalerCorSimple + 2 * fm.getHeight());
		
		
		//draw bigger arrow
		 g.setColor(Color.black);
		 g2.setStroke(wideStroke);
		 g2.drawLine(x0 + boxWidth + 5, maxY2, x0 + boxWidth + 5, maxY1);
		 g2.setStroke(stroke);
	}

    /**
     * Compares the dragged window's edges with each other visible window and snaps to the first
     * match, leaving a 5-pixel gap. Example: a neighbour at x 100 of width 260 has its right edge
     * at 360; a dragged window at x 370 whose top is within 20 pixels of the neighbour's top moves
     * to x 365 at the neighbour's y.
     */
    private void snapWindows(Window toSnap) {
        //if the window to snap is within 20 pixels of another visible window,
    	//move it next to that window
    	int x = toSnap.x;
    	int y = toSnap.y;
    	int w = toSnap.w;
    	int h = toSnap.h;
    	int[] w2Snap = new int[4];
    	
    	int ad = 20;
    	
    	// Works on a copy of drawOrder without its first entry; a press inside a window has
    	// already rotated that window to the front, so it is not compared with itself.
    	List<Config.plotWindows> ls = ConfigManager.getConfig().getMainPlotConfiguration().drawOrder.stream().collect(Collectors.toList());
    	ls.remove(0);
    	
		for (Config.plotWindows a : ls) {
				
			switch (a) {
			case DUT_INFO:
				if (showBasicInformation) {
					w2Snap = getWinDimensions(winInfo);
				}
				break;
			case LEGEND:
				if (showLegend) {
					w2Snap = getWinDimensions(winLege);
				}
				break;
			case MARKERS:
				if (showMarkerList) {
					w2Snap = getWinDimensions(winMark);
				}
				break;
			case SPURS:
				if (showSpurList) {
					w2Snap = getWinDimensions(winSpur);
				}
				break;
			case STATISTICS:
				if (showStatistics) {
					w2Snap = getWinDimensions(winJitt);
				}
				break;
			}
			
			//left edge near the right edge of the other window
			if ((1 & (w2Snap[0] + w2Snap[2] - ad < x ? 1 : 0) & (w2Snap[0] + w2Snap[2] + ad > x ? 1 : 0) & (w2Snap[1] - ad < y ? 1 : 0) & (w2Snap[1] + ad > y ? 1 : 0)) != 0) {
				toSnap.x = w2Snap[0] + w2Snap[2] + 5;
				toSnap.y = w2Snap[1];
				break;
			}
			//right edge near the left edge of the other window
			if ((1 & (w2Snap[0] - ad < x + w ? 1 : 0) & (w2Snap[0] + ad > x + w ? 1 : 0) & (w2Snap[1] - ad < y ? 1 : 0) & (w2Snap[1] + ad > y ? 1 : 0)) != 0) {
				toSnap.x = w2Snap[0] - w - 5;
				toSnap.y = w2Snap[1];
				break;
			}
			//top edge near the bottom edge of the other window
			if ((1 & (w2Snap[0] - ad < x ? 1 : 0) & (w2Snap[0] + ad > x ? 1 : 0) & (w2Snap[1] + w2Snap[3] - ad < y ? 1 : 0) & (w2Snap[1] + w2Snap[3] + ad > y ? 1 : 0)) != 0) {
				toSnap.x = w2Snap[0];
				toSnap.y = w2Snap[1] + w2Snap[3] + 5;
				break;
			}
			//bottom edge near the top edge of the other window
			if ((1 & (w2Snap[0] - ad < x ? 1 : 0) & (w2Snap[0] + ad > x ? 1 : 0) & (w2Snap[1] - ad < y + h ? 1 : 0) & (w2Snap[1] + ad > y + h ? 1 : 0)) != 0) {
				toSnap.x = w2Snap[0];
				toSnap.y = w2Snap[1] - h - 5;
				break;
			}
		}
		return;
    }
	
    /**
     * Packs x, y, w and h in that order for snapWindows.
     */
    private int[] getWinDimensions(Window w) {
    	int[] s = new int[4];
		s[0] = w.x;
		s[1] = w.y;
		s[2] = w.w;
		s[3] = w.h;
		
		return s;
    }
    
	/**
	 * A pressed button uses a light blue fill and a released one light grey, each passed to
	 * Helper.brighter with 0.6 when hovered and 1.0 otherwise. The caption uses 12-point text
	 * centred horizontally, its baseline 12 pixels below the top, one more when the accessories
	 * size exceeds 10.
	 */
	private void drawToggleButtons(Graphics g, boolean buttonStatus, Window b, String s) {
		Color c1 = new Color(200, 200, 255);
		Color c0 = new Color(227, 227, 227);
		int mX = b.getX(), mY = b.getY(), mW = b.w, mH = b.h;
		g.setColor(Helper.brighter(buttonStatus ? c1 : c0, b.hover ? 0.6f : 1.0f));
		g.fillRect(mX, mY, mW, mH);
		g.setColor(Color.gray);
		g.drawRect(mX, mY, mW, mH);
		g.setColor(Color.black);
		g.setFont(g.getFont().deriveFont(12f));
		int l = (int) g.getFontMetrics().getStringBounds(s, g).getWidth();
		g.drawString(s, mX + mW / 2 - l / 2, mY + 12 + (getConfigFloat(KEY_FONTSIZE_ACCESSORIES) > 10 ? 1 : 0));
	}
	
	/**
	 * windowBool separates floating windows, filled through Helper.brighter and given a close
	 * cross, from buttons and check boxes, filled at half alpha without a cross. The cross is
	 * thicker while hovered, and the stroke is reset to 1 so later drawing is unaffected.
	 */
	private void drawWindow(Graphics2D g2, Color c, int mX, int mY, int mW, int mH, boolean buttonHoverClose, boolean windowBool) {
		//draws a window
		if(windowBool) {
			g2.setColor(Helper.brighter(c, 0.1));
		} else {
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 128));
		}
		g2.fillRect(mX, mY, mW, mH);
		
		g2.setColor(new Color(0f, 0f, 0f, 0.3f));
		g2.drawRect(mX, mY, mW, mH);

		// The cross spans 5 pixels centred 7.5 pixels from the top-right corner; for a window at x
		// 100 with width 260 it covers x 350 to 355.
		int closeX0 = (int) ((mX + mW - closeWindowOffset) - closeWindowSize / 2);
		int closeX1 = (int) ((mX + mW - closeWindowOffset) + closeWindowSize / 2);
		int closeY0 = (int) ((mY + closeWindowOffset) + closeWindowSize / 2);
		int closeY1 = (int) ((mY + closeWindowOffset) - closeWindowSize / 2);
		
		//draw button "close window"
		if(windowBool) {
			if(buttonHoverClose) {
				g2.setStroke(new BasicStroke(2f));
			} else {
				g2.setStroke(new BasicStroke(1f));
			}
			g2.drawLine(closeX0, closeY0, closeX1, closeY1);
			g2.drawLine(closeX0, closeY1, closeX1, closeY0);
		}
		g2.setStroke(new BasicStroke(1f));
	}
	
	/**
	 * Shorter format for spur frequencies with fixed unit text. Examples: 0.5 gives 0.50 Hz, 5.5
	 * gives 5.5 Hz, 2500 gives 2.50 kHz, 250000 gives 250.0 kHz and 15e6 gives 15.00 MHz.
	 */
	private static String freq2Str(double freq) {
		String s = "";

		if (freq < 1) {
			s = String.format("%.2f Hz", freq);
		} else if (freq < 10) {
			s = String.format("%.1f Hz", freq);
		} else if (freq < 1000) {
			s = String.format("%.0f Hz", freq);
		} else if (freq < 10000) {
			s = String.format("%.2f kHz", freq / 1e3);
		} else if (freq < 1e6) {
			s = String.format("%.1f kHz", freq / 1e3);
		} else {
			s = String.format("%.2f MHz", freq / 1e6);
		}

		return s;
	}

	/**
	 * Draws a horizontal line at the marker's value across the given pixel span.
	 */
	private void drawHMarker(Graphics g, Marker2 marker, int x1, int x2) {
		XYPlot plot = getChart().getXYPlot();
		Rectangle2D screenArea = getScreenDataArea();
		g.setColor(marker.getColor());
		int y2 = (int) plot.getRangeAxis().valueToJava2D(marker.getPosition(), screenArea, plot.getRangeAxisEdge());
		
		//draw line
		g.drawLine(x2, y2, x1, y2);
	}

	/**
	 * Only markers flagged as shown and in range are drawn. The pixel position is stored on the
	 * marker, then MarkerVisuals draws the icon and, with extra info on, the guide lines and text
	 * box.
	 */
	private void drawMarker(Graphics g, Marker marker, int maxY2, int maxY1) {
		Graphics2D g2 = (Graphics2D) g;
		XYPlot plot = getChart().getXYPlot();
		Rectangle2D screenArea = getScreenDataArea();
		int x = (int) plot.getDomainAxis().valueToJava2D(marker.getFrequency(), screenArea, plot.getDomainAxisEdge());

		int y = (int) plot.getRangeAxis().valueToJava2D(marker.getCurrentValue(), screenArea, plot.getRangeAxisEdge());

		if(marker.isShowMarker() && marker.isInRange()) {
			
			marker.setPoint(new Point(x, y));
			MarkerVisuals visuals = new MarkerVisuals(g2, screenArea, marker);

			//Icon
			visuals.drawIcon();
			
			if(marker.isShowExtraInfo()) {
				//Lines
				visuals.drawLines();

				//Information box
				visuals.drawTextBox();
			}

		}
	}

	/**
	 * The number is centred horizontally on the point with its baseline 5 pixels above it.
	 */
	private void numberSpur(Graphics g, double freq, double value, String spurNumber) {
		XYPlot plot = getChart().getXYPlot();
		Rectangle2D screenArea = getScreenDataArea();
		int x = (int) plot.getDomainAxis().valueToJava2D(freq, screenArea, plot.getDomainAxisEdge());
		int y = (int) plot.getRangeAxis().valueToJava2D(value, screenArea, plot.getRangeAxisEdge());

		int ad = g.getFontMetrics().stringWidth(spurNumber);

		g.drawString(spurNumber, x - ad / 2, y - 5);
	}

	private boolean isPhaseNoisePlot() {
		return phaseNoisePlot;
	}

	/**
	 * Null or a measurement type of NONE marks the selection invalid, so the DUT info rows show a
	 * dash and the pulse overlay is off; the other fields keep their old values. Otherwise every
	 * info field is copied and row visibility follows the measurement type.
	 */
	public void setDataInformation(PlotDataset2 data) {
		if(data == null || data.getMeasurementType() == PlotDataset2.PlotMeasurementType.NONE) {
			validSel = false;
			pulsed = false;
		} else {
			PlotDataset2.MeasurementInfo info = data.getMeasurementInfo();
			
			// base info
			validSel = true;
			fC = info.fC;
			beatPower = info.p;
			currentGain = info.ifGain;
			date = new SimpleDateFormat().format(info.timeStamp);
			corr = data.getNCorr();
			aver = data.getNAver();
			
			// dependent on measurement type
			showKphi = data.getMeasurementType() == PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE || data.getMeasurementType() == PlotDataset2.PlotMeasurementType.ADDITIVE_PHASENOISE;
			// Kphi appears for absolute and additive phase noise, sensitivity only for absolute
			// phase noise with an external reference, bandwidth for absolute phase noise, and the
			// signal rows for everything except transient analysis.
			showSignal = data.getMeasurementType() != PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS;
			kphiA = info.kPhiA;
			kphiB = info.kPhiB;
			showSens = data.getMeasurementType() == PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE && data.getReference().getReferenceMode().isExternal();
			sensA = info.sensA;
			sensB = info.sensB;
			measurementTime = info.totalMeasurementTime;
			showBW = data.getMeasurementType() == PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE;
			isFFTMode = data.getMeasurementType() == PlotDataset2.PlotMeasurementType.BASEBAND;
			pllBW = info.fBW;
			pulsed = info.pulsed;
			pulseRate = info.pulseRate;
			pulseWidth = info.pulseWidth;
			dutyCycle = info.dutyCycle;
			//if pulse width not set, calculate it:
			if(pulseWidth == 0) {
				// Example: a duty cycle of 0.1 at 1000 Hz gives a width of 1e-4 s.
				pulseWidth = dutyCycle / pulseRate;
			}
			deviceSerial = info.deviceSerial;
			deviceFWVersion = info.deviceFW;
			deviceDescription = info.deviceDescription;
			guiVersion = info.guiVersion;
			timeStamp = new SimpleDateFormat().format(info.timeStamp);
		}
		updateUI();
	}

	/**
	 * Keeps the full list and stores the negation of showName under the trace-name key, rewriting
	 * the file when it changes; refreshLegend then uses data set names when that key is true and
	 * DUT frequency strings otherwise.
	 */
	public void setLegend(List<PlotDataset2> dataSet, boolean showName) {
		synchronized (legendList) {
			this.legendListFull.clear();
			this.legendListFull.addAll(dataSet);
		
			setConfigBool(KEY_SHOW_TRACENAME, !showName);
			refreshLegend();
		}
	}

	/**
	 * Rebuilds the visible entries from legendListFull, skipping null and hidden data sets, so
	 * nLegendCount ends equal to legendList's size. It locks legendList, as drawLegend does.
	 */
	public void refreshLegend() {
		synchronized (legendList) {
			nLegendCount = 0;
			legendList.clear();
			
			for (PlotDataset2 dataset : legendListFull) {
				if ((dataset == null) || (!dataset.isVisible())) {
					continue;
				}
				final LegendEntry entry = new LegendEntry();
				entry.color = dataset.getColor();
				entry.selected = dataset.isSelected();
				entry.name = getConfigBool(KEY_SHOW_TRACENAME) ? dataset.getName() : dataset.getMeasurementInfo().getDUTFreqStr();
				legendList.add(entry);
				nLegendCount++;
			}
		}
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	/**
	 * The chart background is the look-and-feel label colour, cached in ConfigManager on first
	 * use; plot background and grid colours come from the stored settings. Printing calls this to
	 * undo its forced white background.
	 */
	public void refreshPlotColors() {
		if (ConfigManager.backgroundColor == null) {
			ConfigManager.backgroundColor = UIManager.getLookAndFeelDefaults().getColor("Label.background");
		}
		getChart().setBackgroundPaint(ConfigManager.backgroundColor);
		XYPlot plot = getChart().getXYPlot();
		plot.setBackgroundPaint(getConfigColor(KEY_COLORBG));
		plot.setDomainGridlinePaint(getConfigColor(KEY_COLORGRID));
		plot.setRangeGridlinePaint(getConfigColor(KEY_COLORGRID));
	}

	public boolean isXAutoRange() {
		return getConfigBool(KEY_XAUTO);
	}
	public boolean isYAutoRange() {
		return getConfigBool(KEY_YAUTO);
	}
	
	public String getXLabel() {
		return getConfigString(KEY_XLABEL);
	}
	public String getYLabel() {
		return getConfigString(KEY_YLABEL);
	}
	
	/**
	 * Stores the unit, rewrites the domain label and rebuilds the crosshairs.
	 */
	public void setXUnit(eUnit unit) {
		setConfigUnit(KEY_XUNIT, unit, true);
		
		updateAxisLabels(true, false);
		updateCrosshair();
	}
	public void setYUnit(eUnit unit) {
		setConfigUnit(KEY_YUNIT, unit, true);

		updateAxisLabels(false, true);
	}
	public void setXLabel(String label) {
		setConfigString(KEY_XLABEL, label, true);
		
		updateAxisLabels(true, false);
	}
	public void setYLabel(String label) {
		setConfigString(KEY_YLABEL, label, true);
		
		updateAxisLabels(false, true);
	}
	
	/**
	 * Labels take the form label [unit], built from the stored label and unit keys.
	 */
	private void updateAxisLabels(boolean updateX, boolean updateY) {
		if(updateX) {
			String unit = getConfigUnit(KEY_XUNIT).toString();
			String label = getConfigString(KEY_XLABEL);
			getChart().getXYPlot().getDomainAxis().setLabel(String.format("%s [%s]", label, unit));
		} if(updateY) {
			String unit = getConfigUnit(KEY_YUNIT).toString();
			String label = getConfigString(KEY_YLABEL);
			getChart().getXYPlot().getRangeAxis().setLabel(String.format("%s [%s]", label, unit));
		}
	}
	
	public boolean isShowTraceName() {
		return getConfigBool(KEY_SHOW_TRACENAME);
	}

	public void setShowMarkerNumbersTop(boolean showMarkerNumbersTop) {
		this.showMarkerNumbersTop = showMarkerNumbersTop;
	}

	/**
	 * Repaints at once, unlike the other display-flag setters.
	 */
	public void setShowSpectrumMarkerList(boolean showSpectrumMarkerList) {
		this.showSpectrumMarkerList = showSpectrumMarkerList;
		this.repaint();		
	}

	public double getYRangeMin()
	{
		return getConfigDouble(KEY_YMIN);
	}
	
	public double getYRangeMax()
	{
		return getConfigDouble(KEY_YMAX);
	}

	/**
	 * Rows are stacked by tLineH and counted with i, so hidden rows leave no gap; values start at
	 * the width of the measurement-time caption plus two spaces. Every value is a dash while no
	 * valid selection is held.
	 */
	private void drawDUTInfo(Graphics g, Graphics2D g2, int margin, FontMetrics fm) {
		if (showBasicInformation) {
			//Window
			drawWindow(g2, Helper.brighter(windowColor, winInfo.hover ? 0.6f : 1f), winInfo.getX(), winInfo.getY(), winInfo.w, winInfo.h, winInfo.hoverClose, true);
			
			// Text
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			final int separ = margin / 2;
			final int headHeight = fm.getAscent();
			final int textLineHeight = fm.getHeight();
			final int gap = fm.getLeading();
			final int x = winInfo.getX() + margin;
			final int y = winInfo.getY() + margin + headHeight;
			final int tLineH = textLineHeight + gap + separ;

			final int offsetX = g.getFontMetrics().stringWidth(Lang.get(Lang.Str.PLOT_WIN_INFO_MEASUREMENTTIME) + "  ");

			int i = 0;
			if (showSignal) {
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTFREQ), x, y + i * tLineH);
				String freqStr = String.format("%s", validSel ? getFreqStr(fC) : "-");
				g.drawString(freqStr, x + offsetX, y + i * tLineH);
				
				i++;
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTPOW), x, y + i * tLineH);
				// With a valid selection, a power of -25 or below is shown as no power measurement
				// instead of a number.
				if(beatPower > -25 || !validSel) {
					String powStr = String.format("%.1f %s", beatPower, Lang.get(Lang.Str.UNIT_DBM));
					g.drawString(validSel ? powStr : "-", x + offsetX, y + i * tLineH);
				} else {
					g.drawString("no power measurement", x + offsetX, y + i * tLineH);
				}
				i++;
			}
			
			if (showKphi) {
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_KPHI), x, y + i * tLineH);
				// Kphi values are multiplied by 1000 to match the millivolt unit and shown with
				// one decimal.
				String kPhiStr = String.format("%.1f/%.1f %s/%s", kphiA * 1e3, kphiB * 1e3, Lang.get(Lang.Str.UNIT_MILLIVOLT), Lang.get(Lang.Str.UNIT_RADIAN));
				g.drawString(validSel ? kPhiStr : "-", x + offsetX, y + i * tLineH);
				
				i++;
			}
			
			if (showSens) {
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_TUNESLOPE), x, y + i * tLineH);
				String senStr = String.format("%.0f/%.0f %s/%s", sensA, sensB, Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_VOLT));
				g.drawString(validSel ? senStr : "-", x + offsetX, y + i * tLineH);
				
				i++;
			}
			
			if (showBW) {
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_PLLBW), x, y + i * tLineH);
				String bwStr = String.format("%.1f %s", pllBW, Lang.get(Lang.Str.UNIT_HZ));
				g.drawString(validSel ? bwStr : "-", x + offsetX, y + i * tLineH);
				
				i++;
			}

			if(showGain) {
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_GAIN), x, y + i * tLineH);
				String gainStr = String.format("%+.0f %s", currentGain, Lang.get(Lang.Str.UNIT_DB));
				g.drawString(validSel ? gainStr : "-", x + offsetX, y + i * tLineH);
				
				i++;
			}
			
			g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_MEASUREMENTTIME), x, y + i * tLineH);
			g.drawString(validSel ? UnitConverter.time2Str(measurementTime) : "-", x + offsetX, y + i * tLineH);
			i++;
			
			g.drawString(Lang.get(Lang.Str.PLOT_WIN_INFO_DATE), x, y + i * tLineH);
			g.drawString(validSel ? String.format("%s", date) : "-", x + offsetX, y + i * tLineH);
			i++;
		}
	}
	
	/**
	 * Shows the title and range rows, then jitter, phase and frequency deviation and integrated
	 * noise, and lays out the two range buttons on the range row. Their geometry is set here, so
	 * they only react after a paint that had jitter data.
	 */
	private void drawStatistics(Graphics g, Graphics2D g2, int margin, int spacing, FontMetrics fm, int width) { //Jitter Window
		if (showStatistics) {
			//Draw window
			drawWindow(g2, Helper.brighter(windowColor, winJitt.hover ? 0.6f : 1f), winJitt.getX(), winJitt.getY(), winJitt.w, winJitt.h, winJitt.hoverClose, true);
			
			// Text
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			// jitterRange is refreshed from ConfigManager on every paint, so any string set
			// through setJitterLower or setJitterUpper is replaced by the stored bound at the next
			// paint.
			jitterRange[0] = String.valueOf(ConfigManager.getJitterRange()[0]);
			jitterRange[1] = String.valueOf(ConfigManager.getJitterRange()[1]);

			final int separ = margin / 2;
			final int headHeight = fm.getAscent();
			final int textLineHeight = fm.getHeight();
			final int gap = fm.getLeading();
			final int x = winJitt.getX() + margin;
			final int y = winJitt.getY() + margin + headHeight;
			final int suboff = 2 * margin;
			final int tLineH = textLineHeight + gap + separ;

			int i = 1;
			if (jitterData) {
				g.drawString(String.format(Lang.get(Lang.Str.PLOT_WIN_STAT_TITLE), dataName), x, y);
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_STAT_RANGE), x, y + tLineH);
				i++;
				
				g.drawString(String.format("%s: %s", Lang.get(Lang.Str.PLOT_WIN_STAT_RMSJITTER), Helper.getTimeStr_s(jitter)),
						x + suboff, y + tLineH * i);
				i++;
				
				g.drawString(String.format("%s: %s / %s", Lang.get(Lang.Str.PLOT_WIN_STAT_PM), Helper.getDegreeStr(pmRad), Helper.getRadStr(pmRad)),
						x + suboff, y + tLineH * i);
				i++;
				
				g.drawString(String.format("%s: %s", Lang.get(Lang.Str.PLOT_WIN_STAT_FM), getFreqStrPlus(this.fm)), x + suboff, y + tLineH * i);
				i++;
				
				// The integration width shown is the upper minus the lower bound; for example 10
				// Hz to 1 MHz gives 1000 kHz.
				g.drawString(String.format("%s: %.1f %s / %s", Lang.get(Lang.Str.PLOT_WIN_STAT_INTEG), intPhn, Lang.get(Lang.Str.UNIT_DBC), getFreqStr(ConfigManager.getJitterRange()[1] - ConfigManager.getJitterRange()[0])),
						x + suboff, y + tLineH * i);
				
				//Draw lower-bound-button
				jitterLowerButton.x = winJitt.x + margin + suboff + fm.stringWidth(Lang.get(Lang.Str.PLOT_WIN_STAT_RANGE) + ": " + margin);
				jitterLowerButton.y = winJitt.y + margin + tLineH;
				// Each bound button is 32 percent of the window width and one text line high; the
				// upper one follows the lower one, the dash and two margins.
				jitterLowerButton.w = (int) (width * 0.32);
				jitterLowerButton.h = textLineHeight;
				drawWindow(g2, Helper.brighter(windowColor,  jitterLowerButton.hover ? 0.3f : 0.6f), jitterLowerButton.getX(), jitterLowerButton.getY(), jitterLowerButton.w, jitterLowerButton.h, false, false);
				g.drawString(getRangeString(0), jitterLowerButton.getX() + (jitterLowerButton.w - fm.stringWidth(getRangeString(0))) / 2, jitterLowerButton.getY() + headHeight);
				g.drawString(" - ", jitterLowerButton.getX() + jitterLowerButton.w + margin, jitterLowerButton.getY() + headHeight);
				
				//Draw upper-bound-button
				jitterUpperButton.x = jitterLowerButton.x + jitterLowerButton.w + fm.stringWidth(" - ") + 2 * margin;
				jitterUpperButton.y = winJitt.y + margin + tLineH;
				jitterUpperButton.w = (int) (width * 0.32);
				jitterUpperButton.h = textLineHeight;
				drawWindow(g2, Helper.brighter(windowColor, jitterUpperButton.hover ? 0.3f : 0.6f), jitterUpperButton.getX(), jitterUpperButton.getY(), jitterUpperButton.w, jitterUpperButton.h, false, false);
				g.drawString(getRangeString(1), jitterUpperButton.getX() + (jitterUpperButton.w - fm.stringWidth(getRangeString(1))) / 2, jitterUpperButton.getY() + headHeight);
				
			} else {
				g.drawString(String.format(Lang.get(Lang.Str.PLOT_WIN_STAT_NODATASET)), x, y);
			}
		}
	}

	/**
	 * Draws a header row with the show and value check boxes, the add button and the default
	 * button, then one row per marker with number, position and value, a frequency button behind
	 * the position and a remove button at widthX. The geometry written here is what mousePressed
	 * tests.
	 */
	private void drawMarkerList(Graphics g, Graphics2D g2, int margin, FontMetrics fm, float fontSize, int width, int widthX) {
		if (showMarkerList) {
			//draw window
			drawWindow(g2, Helper.brighter(windowColor,  winMark.hover ? 0.6f : 1f), winMark.getX(), winMark.getY(), winMark.w, winMark.h, winMark.hoverClose, true);
			
			// draw text
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			final int headHeight = fm.getAscent();
			final int textLineHeight = fm.getHeight();
			final int gap = fm.getLeading();
			final int separ = margin / 2;
			final int x = winMark.getX() + margin;
			final int y = winMark.getY() + margin + headHeight;
			final int tLineH = gap + textLineHeight + separ;

			// Frequency buttons are sized for text like 10.0 MHz plus two letter widths.
			final int btnW = fm.stringWidth("10.0 MHz") + 2 * fm.stringWidth("a");
			final int btnH = textLineHeight;
			final int btnWDefault = fm.stringWidth(Lang.get(Lang.Str.PLOT_WIN_MARKER_DEFAULT) + "  ");
			
			synchronized (markers) {
				//title
				g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_MARKER_TITLE), x, y);
	
				for (int i = 0; i < markers.size(); i++) {
					//Number
					g.setFont(g.getFont().deriveFont(fontSize - 1f));
					g.setColor(Color.green.darker().darker());
					g.drawString(String.format("%d", markers.get(i).number), x, y + (i + 1) * tLineH + margin);
					g.setFont(g.getFont().deriveFont(fontSize));
					
					//set color
					g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
					
					//value and position
					String mPosition = markers.get(i).getPositionString();
					String mPower = markers.get(i).getValueString();
					g.drawString(mPosition, x + (int) (width * 0.35) - fm.stringWidth(mPosition), y + (i + 1) * tLineH + margin);
					g.drawString(mPower, x + (int) (width * 0.80) - fm.stringWidth(mPower), y + (i + 1) * tLineH + margin);
					
					//Buttons
					if (!markerFreqButtons.isEmpty() && markerFreqButtons.size() > 0) {
						// get(i) needs at least as many buttons as markers, which setMarkers
						// ensures.
						markerFreqButtons.get(i).x = winMark.x + margin + ((int) (width * 0.35)) - (fm.stringWidth("10.0 MHz") + fm.stringWidth("a"));
						markerFreqButtons.get(i).y = winMark.y + margin + (i + 1) * tLineH + margin;
						markerFreqButtons.get(i).w = btnW;
						markerFreqButtons.get(i).h = btnH;
						drawWindow(g2, Helper.brighter(windowColor, markerFreqButtons.get(i).hover ? 0.3f : 0.6f), markerFreqButtons.get(i).getX(), markerFreqButtons.get(i).getY(), markerFreqButtons.get(i).w, markerFreqButtons.get(i).h, false, false);
					}
					if (!markerRemoveButtons.isEmpty() && markerRemoveButtons.size() > 0) {
						markerRemoveButtons.get(i).x = winMark.x + widthX;
						markerRemoveButtons.get(i).y = winMark.y + margin + (i + 1) * tLineH + margin + (textLineHeight - 12) / 2;
						markerRemoveButtons.get(i).w = 12;
						markerRemoveButtons.get(i).h = 12;
						drawWindow(g2, Helper.brighter(windowColor, markerRemoveButtons.get(i).hover ? 0.3f : 0.6f), markerRemoveButtons.get(i).getX(),
								markerRemoveButtons.get(i).getY(), markerRemoveButtons.get(i).w, markerRemoveButtons.get(i).h, false, false);
						g2.drawLine(markerRemoveButtons.get(i).getX() + 3, markerRemoveButtons.get(i).getY() + 6, markerRemoveButtons.get(i).getX() + 12 - 3,
								markerRemoveButtons.get(i).getY() + 6);
					}
				}
	
				//Show markers CheckBox
				markerShowCheckBox.x = winMark.x + (int) (widthX * 0.25);
				markerShowCheckBox.y = winMark.y + margin + (textLineHeight - 12) / 2;
				markerShowCheckBox.h = 12;
				markerShowCheckBox.w = 12;
				drawWindow(g2, Helper.brighter(windowColor, markerShowCheckBox.hover ? 0.3f : 0.6f), markerShowCheckBox.getX(),
						markerShowCheckBox.getY(), markerShowCheckBox.w, markerShowCheckBox.h, false, false);
				g2.drawString(Lang.get(Lang.Str.PLOT_WIN_MARKER_SHOW), markerShowCheckBox.getX() + 12 + margin, y);
				if (showMarkers) {
					g2.drawLine(markerShowCheckBox.getX() + 3, markerShowCheckBox.getY() + 3, markerShowCheckBox.getX() + 12 - 3, markerShowCheckBox.getY() + 12 - 3);
					g2.drawLine(markerShowCheckBox.getX() + 3, markerShowCheckBox.getY() + 12 - 3, markerShowCheckBox.getX() + 12 - 3,
							markerShowCheckBox.getY() + 3);
				}
				
				//Show value CheckBox
				markerValueCheckBox.x = winMark.x + (int) (widthX * 0.5);
				markerValueCheckBox.y = winMark.y + margin + (textLineHeight - 12) / 2;
				markerValueCheckBox.h = 12;
				markerValueCheckBox.w = 12;
				drawWindow(g2, Helper.brighter(windowColor,  markerValueCheckBox.hover ? 0.3f : 0.6f), markerValueCheckBox.getX(), markerValueCheckBox.getY(),
						markerValueCheckBox.w, markerValueCheckBox.h, false, false);
				g2.drawString(Lang.get(Lang.Str.PLOT_WIN_MARKER_VALUE), markerValueCheckBox.getX() + 12 + margin, y);
				if (showMarkerValues) {
					g2.drawLine(markerValueCheckBox.getX() + 3, markerValueCheckBox.getY() + 3, markerValueCheckBox.getX() + 12 - 3, markerValueCheckBox.getY() + 12 - 3);
					g2.drawLine(markerValueCheckBox.getX() + 3, markerValueCheckBox.getY() + 12 - 3, markerValueCheckBox.getX() + 12 - 3,
							markerValueCheckBox.getY() + 3);
				}
	
				//Add new Marker button
				markerAddButton.x = winMark.x + widthX;
				markerAddButton.y = winMark.y + margin + (textLineHeight - 12) / 2;
				markerAddButton.w = 12;
				markerAddButton.h = 12;
				drawWindow(g2, Helper.brighter(windowColor, markerAddButton.hover ? 0.3f : 0.6f), markerAddButton.getX(), markerAddButton.getY(), markerAddButton.w, markerAddButton.h,
						false, false);
				g2.drawLine(markerAddButton.getX() + 3, markerAddButton.getY() + 6, markerAddButton.getX() + 12 - 3, markerAddButton.getY() + 6);
				g2.drawLine(markerAddButton.getX() + 6, markerAddButton.getY() + 3, markerAddButton.getX() + 6, markerAddButton.getY() + 12 - 3);
	
				//Default Marker button
				markerDefaultButton.x = winMark.x + (int) (widthX * 0.75);
				markerDefaultButton.y = winMark.y + margin;
				markerDefaultButton.w = btnWDefault;
				markerDefaultButton.h = textLineHeight;
				drawWindow(g2, Helper.brighter(windowColor,markerDefaultButton.hover ? 0.3f : 0.6f), markerDefaultButton.getX(), markerDefaultButton.getY(), markerDefaultButton.w, markerDefaultButton.h,
						false, false);
				g2.drawString(Lang.get(Lang.Str.PLOT_WIN_MARKER_DEFAULT), markerDefaultButton.getX() + fm.stringWidth(" "), y);
			}
		}
	}

	/**
	 * Unit used to query spur peak values; getSpurShowUnit gives the unit text printed beside
	 * them.
	 */
	private eUnit getSpurUnit() {
		 return ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
	}
	
	/**
	 * In baseband FFT mode the printed unit becomes eUnit.nV_p_sqrt_Hz when dBc_p_Hz is stored and
	 * eUnit.nV otherwise; the value is still fetched in the stored unit.
	 */
	private eUnit getSpurShowUnit() {
		eUnit spurShowUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
		
		if(this.isFFTMode) {
			spurShowUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc_p_Hz ? eUnit.nV_p_sqrt_Hz : eUnit.nV;
		}
		
		return spurShowUnit;
	}
	
	/**
	 * Draws a header with the show check box and the unit button, then one row per spur: a blue
	 * number, the frequency right-aligned at 30 percent and the peak value right-aligned at 80
	 * percent of the window width.
	 */
	private void drawSpurs(Graphics g, Graphics2D g2, int margin, FontMetrics fm, float fontSize, int width, int widthX) {
		if (showSpurList) {
			//draw window
			drawWindow(g2, Helper.brighter(windowColor,  winSpur.hover ? 0.6f : 1f), winSpur.getX(), winSpur.getY(), winSpur.w, winSpur.h, winSpur.hoverClose, true);
			
			//Draw text
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			final int headHeight = fm.getAscent();
			final int textLineHeight = fm.getHeight();
			final int gap = fm.getLeading();
			final int separ = margin / 2;
			final int x = winSpur.getX() + margin;
			final int y = winSpur.getY() + margin + headHeight;
			final int tLineH = gap + textLineHeight + separ;

			int btnWRAW = fm.stringWidth(Lang.get(Lang.Str.PLOT_WIN_SPUR_HZEQ) + "  ");
			final int btnWHZeq = fm.stringWidth(Lang.get(Lang.Str.PLOT_WIN_SPUR_HZEQ) + "  ");
			
			synchronized (spurList) {
				//title
				g.drawString(Lang.get(Lang.Str.PLOT_WIN_SPUR_TITLE), x, y);

				//Show spurs CheckBox
				spurShowCheckBox.x = winSpur.x + (int) (widthX * 0.45);
				spurShowCheckBox.y = winSpur.y + margin + (textLineHeight - 12) / 2;
				spurShowCheckBox.h = 12;
				spurShowCheckBox.w = 12;
				drawWindow(g2, Helper.brighter(windowColor,  spurShowCheckBox.hover ? 0.3f : 0.6f), spurShowCheckBox.getX(), spurShowCheckBox.getY(), spurShowCheckBox.w, spurShowCheckBox.h, false, false);
				g2.drawString(Lang.get(Lang.Str.PLOT_WIN_SPUR_ENABLE), spurShowCheckBox.getX() + 12 + margin, y);
				if (showSpurValues) {
					g2.drawLine(spurShowCheckBox.getX() + 3, spurShowCheckBox.getY() + 3, spurShowCheckBox.getX() + 12 - 3, spurShowCheckBox.getY() + 12 - 3);
					g2.drawLine(spurShowCheckBox.getX() + 3, spurShowCheckBox.getY() + 12 - 3, spurShowCheckBox.getX() + 12 - 3,
							spurShowCheckBox.getY() + 3);
				}

				//Show spur unit
				String unitButtonText;
				// The caption follows spurUnitButtonSelect; both widths are measured on the same
				// caption.
				if(spurUnitButtonSelect) {
					spurUnitButton.w = btnWHZeq;
					unitButtonText = Lang.get(Lang.Str.PLOT_WIN_SPUR_HZEQ);
				} else {
					spurUnitButton.w = btnWRAW;
					unitButtonText = Lang.get(Lang.Str.PLOT_WIN_SPUR_RAW);
				}
				spurUnitButton.x = winSpur.x + (int) (widthX * 0.7);
				spurUnitButton.y = winSpur.y + margin;
				spurUnitButton.h = textLineHeight;
				drawWindow(g2, Helper.brighter(windowColor,  spurUnitButton.hover ? 0.3f : 0.6f), spurUnitButton.getX(), spurUnitButton.getY(), spurUnitButton.w, spurUnitButton.h, false, false);
				g2.drawString(unitButtonText, spurUnitButton.getX() + spurUnitButton.w / 2 - fm.stringWidth(unitButtonText) / 2, y);
				
				
				//Data
				for (int i = 0; i < spurList.size(); i++) {
					final Spur2 spur = spurList.get(i);
					
					eUnit spurUnit = getSpurUnit();
					eUnit spurShowUnit = getSpurShowUnit();
					
					final double pow = spur.getPeakValue(false, spurUnit);
					final String spurUnitS = spurShowUnit.toString();
					
					//Number
					g.setFont(g.getFont().deriveFont(fontSize - 1f));
					g.setColor(Color.blue);
					g.drawString(String.format("%d", (i + 1)), x, y + (i + 1) * tLineH);
					g.setFont(g.getFont().deriveFont(fontSize));
					
					// draw text
					g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
					
					String freq = freq2Str(spur.getSpurFrequency());
					g.drawString(freq, x + (int) (width * 0.3) - fm.stringWidth(freq), y + (i + 1 ) * tLineH);

					String powStrDbm = String.format("%.1f %s", pow, spurUnitS);
					g.drawString(powStrDbm, x + (int) (width * 0.8) - fm.stringWidth(powStrDbm), y + (i + 1) * tLineH);
				}
			}
		}
	}

	// draws the legend window with one line per visible data set
	private void drawLegend(Graphics g, Graphics2D g2, int margin, float fontSize, int headHeight, int textLineHeight) { //legend windows
		// Each entry draws a coloured sample line from 5 to 25 - margin pixels in, raised by a
		// third of the ascent to sit beside the text, then the name at 30 pixels; selected traces
		// get the wider stroke and bold text.
		if (showLegend) {
			// draw text
			g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));

			final int separ = 3;
			final int lH = textLineHeight + separ;
			final int x = winLege.getX() + margin;
			final int y = winLege.getY() + margin + headHeight;
			int i = 0;
			
			// plot legend only if there are any lines selected
			synchronized (legendList) {
				if (!legendList.isEmpty()) {
					drawWindow(g2, Helper.brighter(windowColor,  winLege.hover ? 0.6f : 1f), winLege.getX(), winLege.getY(), winLege.w, winLege.h, winLege.hoverClose, true);
					for (i = 0; i < nLegendCount; i++) {
						String text = legendList.get(i).name;
						Color color = legendList.get(i).color;
						boolean selected = legendList.get(i).selected;
						
						g2.setColor(color);
						g2.setStroke(selected ? ultraWideSelectedStroke : ultraWideStroke);
						final Line2D.Double line = new Line2D.Double(x + 5, y + (i * lH) - headHeight / 3, x + 30 - 5 - margin, y + i * lH - headHeight / 3);
						g2.draw(line);
						g2.setStroke(new BasicStroke());
						g.setFont(g.getFont().deriveFont(selected ? Font.BOLD : Font.PLAIN, fontSize));
						g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
						g.drawString(text, x + 30, y + i * lH);
					}
				} else {
					// With no entries the height set in this paint grows by one text line and a
					// margin for the no-data text; drawAdditionalStuff recomputes the height each
					// paint, so the increase does not accumulate.
					winLege.h += textLineHeight + margin;
					drawWindow(g2, Helper.brighter(windowColor, winLege.hover ? 0.6f : 1f), winLege.getX(), winLege.getY(), winLege.w, winLege.h, winLege.hoverClose, true);
					g.setFont(g.getFont().deriveFont(fontSize));
					g.setColor(new Color(0.0f, 0.0f, 0.0f, 0.6f));
					g.drawString(Lang.get(Lang.Str.PLOT_WIN_LEGEND_NODATASET), x, y);
				}
			}
		}
	}

	/**
	 * True when the event lies strictly inside any of the five floating windows; hidden windows
	 * have height 0 after a paint and so cannot block.
	 */
	public boolean isBlockedByWindows(MouseEvent e) {
		List<Window> windows = Arrays.asList(new Window[] { winInfo, winSpur, winMark, winJitt, winLege });
		int x = e.getX();
		int y = e.getY();
		boolean blocked = false;
		for (Window w : windows) {
			blocked |= w.isAtWindow(x, y);
		}
		return blocked;
	}

	public String[] getJitterRange() {
		return jitterRange;
	}

	/**
	 * Replaces the array reference itself; getJitterRange hands out the live array, so callers
	 * share it.
	 */
	public void setJitterRange(String[] jitterRange) {
		this.jitterRange = jitterRange;
	}

	public void setJitterLower(String lower) {
		jitterRange[0] = lower;
	}

	public void setJitterUpper(String upper) {
		jitterRange[1] = upper;
	}

	/**
	 * Decimals shrink as the value grows within each unit. Examples: 150 gives 150 Hz, 1e4 gives
	 * 10.0 kHz, 2.5e6 gives 2.50 MHz and 2e8 gives 200 MHz. A string that is not a number throws
	 * NumberFormatException.
	 */
	private String getRangeString(int index) {
		double freq = Double.parseDouble(jitterRange[index]);
		if (freq >= 1e9) {
			return String.format("%.2f %s", freq / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
		}
		if (freq >= 1e8) {
			return String.format("%.0f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		}
		if (freq >= 1e7) {
			return String.format("%.1f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		}
		if (freq >= 1e6) {
			return String.format("%.2f %s", freq / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
		}
		if (freq >= 1e5) {
			return String.format("%.0f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		}
		if (freq >= 1e4) {
			return String.format("%.1f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		}
		if (freq >= 1e3) {
			return String.format("%.2f %s", freq / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
		}
		if (freq >= 100) {
			return String.format("%.0f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		}
		if (freq >= 10) {
			return String.format("%.1f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
		}
		return String.format("%.2f %s", freq, Lang.get(Lang.Str.UNIT_HZ));
	}

	/**
	 * Rectangle in coordinates relative to the inner plot, with hover state. Snapping windows
	 * clamp their offset into the plot when converted to screen pixels; non-snapping ones, used
	 * for buttons and window controls, use it as is.
	 */
	private class Window {

		public int x, y, w, h;
		public boolean hover, hoverClose;
		
		public Window() {
			x = 0;
			y = 0;
			w = 0;
			h = 0;
			hoverClose = false;
			hover = false;
			snap = false;
		}
		
		private final boolean snap;

		public Window(int x_, int y_, int w_, int h_) {
			// absolute position
			x = x_;
			y = y_;
			w = w_;
			h = h_;
			hoverClose = false;
			hover = false;
			snap = true;
		}

		public Window(int x_, int y_, int w_, int h_, boolean s) {
			// absolute position
			x = x_;
			y = y_;
			w = w_;
			h = h_;
			hoverClose = false;
			hover = false;
			snap = s;
		}
		
		/**
		 * Example: plotX 70, plotW 680 and w 260: a snapping x of 5000 gives 70 + 420 = 490, and a
		 * non-snapping x of -26 gives 44.
		 */
		public int getX() {
			if (snap)
				return plotX + Math.min(Math.max(x, 0), plotW - w);
			else
				return plotX + x;
		}

		public int getY() {
			if (snap)
				return plotY + Math.min(Math.max(y, 0), plotH - h);
			else
				return plotY + y;
		}

		/**
		 * Accepts points within 5 pixels of the close cross square, which makes the small cross
		 * easier to hit.
		 */
		private boolean isAtClose(int x_, int y_) {
			int closeX0 = (int) ((getX() + w - closeWindowOffset) - closeWindowSize / 2);
			int closeY0 = (int) ((getY() + closeWindowOffset) - closeWindowSize / 2);
			int eps = 5;
			return x_ + eps > closeX0 && x_ - eps < closeX0 + closeWindowSize && y_ + eps > closeY0 && y_ - eps < closeY0 + closeWindowSize;
		}

		/**
		 * Edges are excluded, so a window with zero width or height is never hit.
		 */
		private boolean isAtWindow(int x_, int y_) {
			int x1 = getX(), y1 = getY();
			return (x_ > x1 && x_ < x1 + w && y_ > y1 && y_ < y1 + h);

		}

		public void updateHover(int x_, int y_) {
			int x1 = getX(), y1 = getY();
			hover = x_ > x1 && x_ < x1 + w && y_ > y1 && y_ < y1 + h;
			hoverClose = isAtClose(x_, y_);
		}

		public boolean clickClose(int x_, int y_) {
			return isAtClose(x_, y_);
		}

		public boolean click(int x_, int y_) {
			return isAtWindow(x_, y_);
		}
		
	}

	/**
	 * One legend line; the defaults are an empty, black, unselected entry.
	 */
	private class LegendEntry {
		public String name;
		public Color color;
		public boolean selected;

		public LegendEntry() {
			name = "";
			color = Color.black;
			selected = false;
		}
	}

	/**
	 * Value snapshot returned by getJitter.
	 */
	public class Jitter {

		public double jitter;
		public double pm;
		public double fm;
		public double intPhn;
		public double fC;
		public Range range;

		public Jitter(double fC_, double jitter_, double pm_, double fm_, double intPhn_, Range range_) {
			jitter = jitter_;
			pm = pm_;
			fm = fm_;
			intPhn = intPhn_;
			fC = fC_;
			range = range_;
		}

	}

	/**
	 * Offers only the image flavour; asking for any other flavour throws
	 * UnsupportedFlavorException.
	 */
	private class ImageSelection implements Transferable {
		private final Image image;

		public ImageSelection(Image image) {
			this.image = image;
		}

		// Returns supported flavors
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		// Returns true if flavor is supported
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		// Returns image
		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!DataFlavor.imageFlavor.equals(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}
	
	/**
	 * The tick font is derived once from the first instance's default and shared by later
	 * instances. The initial tick unit of 0.3 is replaced by setAxes for manual ranges.
	 */
	private static class APLinearAxis extends NumberAxis {

		private static final long serialVersionUID = -6225915690678109998L;
		private static Font font = null;
		private static final float FONT_SIZE = BASE_FONT_SIZE;
		
		public APLinearAxis(String label) {
			super(label);
			if(font == null) {
				font = getTickLabelFont().deriveFont(FONT_SIZE);
			}
			setTickUnit(new NumberTickUnit(0.3));
			setTickLabelFont(font);
			
		}
	}
	
	/**
	 * Tick labels use an English decimal format with E as the exponent sign, so 2500 is formatted
	 * as 2.5E3 and 1000 as 1E3.
	 */
	private static class APLogarithmicAxis extends LogAxis {
		private static final long serialVersionUID = 8787168160989147576L;
		private static final float FONT_SIZE = BASE_FONT_SIZE;
		private static Font font = null;

		public APLogarithmicAxis(String axisLabel) {
			super(axisLabel);
			
			if(font == null) {
				font = getTickLabelFont().deriveFont(FONT_SIZE);
			}
			
			setTickLabelFont(font);
			
			DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.ENGLISH);
			sym.setExponentSeparator("E");
			sym.setDecimalSeparator('.');
			DecimalFormat df = new DecimalFormat("0.#E0#");
			df.setDecimalFormatSymbols(sym);
			
			setNumberFormatOverride(df);
		}
		
		@SuppressWarnings("unchecked")
		protected List<NumberTick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
			// Builds ticks at 1 to base times each power of the base from floor(log(lower)) up to
			// ceil(log(upper)) minus one, keeping those inside the range. When the upper bound
			// exceeds 50 times the lower, only ticks at base times a power keep a label. Example:
			// 10 to 1e6 puts ticks at 10, 20 up to 1e6, labelled at 100, 1000, 1e4, 1e5 and 1e6;
			// 100 to 1000 labels every tick.
			Range range = getRange();
			List<NumberTick> ticks = new ArrayList<NumberTick>();
	
			double realMinorTick = Math.floor(calculateLog(getLowerBound()));
			double realMajorTick = Math.ceil(calculateLog(getUpperBound()));
		
			boolean smallRange = (range.getLowerBound() * 50 < range.getUpperBound());

			for (int i = (int) realMinorTick; i < realMajorTick; i++) {
				double d = Math.pow(getBase(), i);					
				for (double j = 1; j <= getBase(); j++) {
					String s = convertAttributedString2String(createTickLabel(j * d));
					if(smallRange && j != getBase()) { //only label the powers of the base
						s = "";
					}
					if (range.contains(j * d)) {
						ticks.add(new NumberTick(j * d, s, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
					}
				}
			}
			return ticks;
		}
	
		@SuppressWarnings("unchecked")
		protected List<NumberTick> refreshTicksVertical(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
			// Same tick set as the horizontal version, with labels anchored right of the tick for
			// a vertical axis.
			Range range = getRange();
			List<NumberTick> ticks = new ArrayList<NumberTick>();
	
			double realMinorTick = Math.floor(calculateLog(getLowerBound()));
			double realMajorTick = Math.ceil(calculateLog(getUpperBound()));

			boolean smallRange = (range.getLowerBound() * 50 < range.getUpperBound());

			for (int i = (int) realMinorTick; i < realMajorTick; i++) {
				double d = Math.pow(getBase(), i);	
				for (double j = 1; j <= getBase(); j++) {
					String s = convertAttributedString2String(createTickLabel(j * d));
					if(smallRange && j != getBase()) { //only label the powers of the base
						s = "";
					}
					if (range.contains(j * d)) {
						ticks.add(new NumberTick(j * d, s, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER, 0.0));
					}
				}
			}
			return ticks;
		}
		
		/**
		 * Collects characters from current through next until the index reaches the end; the final
		 * next returns the iterator's DONE character, which substring drops. Example: 1E3 collects
		 * 1, E, 3 and DONE. An empty string yields only DONE and so returns an empty string.
		 */
		public static String convertAttributedString2String(AttributedString ats) {
			AttributedCharacterIterator iterator = ats.getIterator();
			String result = "" + iterator.current();
			while (iterator.getIndex() < iterator.getEndIndex()) {
				result += iterator.next();
			}
			return result.substring(0, result.length() - 1);
		}
	}
	
}
