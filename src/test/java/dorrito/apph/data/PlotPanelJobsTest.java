/*
 * GUI tests that drive the running program's plot panel through its menus, buttons and dialogs,
 * then check the chart, the trace list, the markers and the statistics panel. StandIn.startProgram
 * starts the program once for the whole class. Before each test, measuredTrace selects the
 * absolute phase-noise tab, clears it, feeds one synthetic trace through ConfigManager.setTrace
 * and imports it as the only plot. After each test, restore clears the panel and returns to the
 * starting tab. Swing work runs through edt, PlotFileDialogs answers the dialogs the program
 * opens, and waitWindow polls for windows; tests that change shared ConfigManager state copy it
 * first and put it back.
 */
package dorrito.apph.data;

import static dorrito.apph.data.PlotFileDialogs.select;
import static dorrito.apph.data.PlotFileDialogs.waitFor;
import static dorrito.apph.data.PlotFileDialogs.xy;
import static dorrito.apph.gui.SwingDriver.findAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.chartpanel.APPlotConfigDialog;
import dorrito.apph.gui.component.markerButton.MarkerButton;
import dorrito.apph.gui.component.markerButton.MarkerReferenceComboBox;
import dorrito.apph.gui.component.markerButton.PeakButton;
import dorrito.apph.gui.dialog.EditPlotDatasetDialog;
import dorrito.apph.gui.dialog.SpecLineDialog;
import dorrito.apph.gui.tabs.SpecMonitoringTab2;

/**
 * Plot panel jobs: Plot > Set/Delete Spec Line, Plot > Settings with the colour picker, the trace
 * list's buttons, markers (plot and spectrum monitor) and the statistics, jitter and Allan panels,
 * each driven from its menu item or control with the program's dialogs answered.
 */
class PlotPanelJobsTest {

	/**
	 * JUnit supplies a fresh temporary directory for each test; the spec-line CSV files are
	 * written there.
	 */
	@TempDir
	File dir;
	/**
	 * The absolute phase-noise plot panel the tests drive; it is set anew in measuredTrace before
	 * each test.
	 */
	private PlotPanel pn;
	/**
	 * startTab is the tab shown before the test, so restore can return to it; pnTab is the tab
	 * that owns pn.
	 */
	private Tab startTab, pnTab;

	@BeforeAll
	static void start() {
		StandIn.startProgram();
	}

	@BeforeEach
	void measuredTrace() throws Exception {
		startTab = Gui.gui.getSelectedTab();
		pnTab = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE);
		select(pnTab);
		pn = pnTab.getPlotPanel();
		// Clearing on the event thread first keeps the one-plot check below true even when an
		// earlier test left plots behind.
		SwingUtilities.invokeAndWait(() -> pn.clearPlots());
		measure(0);
		// importTraceToPlots turns the measured trace into a plot; the size check makes every test
		// start with exactly one.
		ConfigManager.importTraceToPlots();
		assertEquals(1, pn.getPlots().size());
	}

	@AfterEach
	void restore() throws Exception {
		// Clears plots, trace and markers and returns to the first sub-tab, since the statistics
		// test switches away from it. All of this runs as one event-thread task.
		SwingUtilities.invokeAndWait(() -> {
			pn.clearPlots();
			pn.clearTrace();
			pn.clearMarkers();
			pnTab.getPlotTabbedPane().setSelectedIndex(0);
		});
		select(startTab);
	}

	// ---- Plot > Set/Delete Spec Line

	@Test
	void specLineIsSetSavedLoadedAndDeleted() throws Exception {
		// The current spec line is copied so it can be put back at the end. Delete then empties
		// the list, so the test starts with no points.
		final List<double[]> before = new ArrayList<>(ConfigManager.specLineList);
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECSET));
		final SpecLineDialog d = (SpecLineDialog) waitWindow(w -> w instanceof SpecLineDialog);
		final List<JTextField> fields = findAll(d, JTextField.class);
		// The points are entered out of offset order, so the sorting checked later is done by the
		// program, not by the input.
		for (double[] p : new double[][] { { 1e5, -150 }, { 10, -90 }, { 1e3, -120 } })
			edt(() -> {
				fields.get(0).setText(String.valueOf(p[0]));
				fields.get(1).setText(String.valueOf(p[1]));
				button(d, Lang.get(Lang.Str.DIALOG_SPECLINE_BUTTON_ADD)).doClick(0);
			});
		final File csv = new File(dir, "spec.csv");
		new PlotFileDialogs().answer(csv).run(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_SAVE)).doClick(0));
		// Three points give three lines, so the saved file has no header line.
		assertEquals(3, Files.readAllLines(csv.toPath()).size());
		// Cancel closes the dialog without applying, so the shared list stays empty from the
		// Delete above.
		edt(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL)).doClick(0));
		assertTrue(ConfigManager.specLineList.isEmpty());

		// a new dialog loads the file written and applies it to the plot, sorted by offset
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECSET));
		final SpecLineDialog d2 = (SpecLineDialog) waitWindow(w -> w instanceof SpecLineDialog);
		new PlotFileDialogs().answer(csv).run(() -> button(d2, Lang.get(Lang.Str.DIALOG_BUTTON_LOAD)).doClick(0));
		edt(() -> button(d2, Lang.get(Lang.Str.DIALOG_BUTTON_APPLY)).doClick(0));
		assertEquals(3, ConfigManager.specLineList.size());
		assertArrayEquals(new double[] { 10, -90 }, ConfigManager.specLineList.get(0), 1e-6);
		assertArrayEquals(new double[] { 1e5, -150 }, ConfigManager.specLineList.get(2), 1e-6);
		waitFor(() -> specPolygon() != null);
		// The polygon starts at (10, 500), drops to the first point, follows the three points in
		// offset order and climbs back to (1e5, 500).
		assertArrayEquals(new double[] { 10, 500, 10, -90, 1e3, -120, 1e5, -150, 1e5, 500 }, specPolygon(), 1e-6);

		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		assertTrue(ConfigManager.specLineList.isEmpty());
		// waitFor polls until the red-filled polygon is gone from the renderer's annotations.
		waitFor(() -> specPolygon() == null);
		// Only a non-empty saved line is put back; an empty one is already restored by the Delete
		// above.
		if (!before.isEmpty())
			ConfigManager.setPlotSpecLine(before);
	}

	@Test
	void anEmptySpecLineFileLoadsAsNoLine() throws Exception {
		final File empty = new File(dir, "empty.csv");
		final List<double[]> before = new ArrayList<>(ConfigManager.specLineList);
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECSET));
		final SpecLineDialog d = (SpecLineDialog) waitWindow(w -> w instanceof SpecLineDialog);
		// Save with no points writes an empty file
		new PlotFileDialogs().answer(empty).run(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_SAVE)).doClick(0));
		// A zero-byte file shows that neither a header nor a line was written.
		assertEquals(0, empty.length());
		final List<JTextField> fields = findAll(d, JTextField.class);
		// One point is added before loading, so the load must replace the dialog's points rather
		// than add to them.
		edt(() -> {
			fields.get(0).setText("1000");
			fields.get(1).setText("-100");
			button(d, Lang.get(Lang.Str.DIALOG_SPECLINE_BUTTON_ADD)).doClick(0);
		});
		// loading that file back leaves the dialog without points
		new PlotFileDialogs().answer(empty).run(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_LOAD)).doClick(0));
		edt(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_APPLY)).doClick(0));
		// The size is read before restoring and asserted after it, so a failing assertion cannot
		// leave the old line unrestored.
		final int left = ConfigManager.specLineList.size();
		if (!before.isEmpty())
			ConfigManager.setPlotSpecLine(before);
		assertEquals(0, left);
	}

	@Test
	void aSpecLineFileWithAHeaderLoadsItsPoints() throws Exception {
		final File csv = new File(dir, "header.csv");
		// The first line is text that cannot parse as an offset, level pair.
		Files.write(csv.toPath(), List.of("offset,level", "10,-90", "1000,-120"));
		final List<double[]> before = new ArrayList<>(ConfigManager.specLineList);
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECSET));
		final SpecLineDialog d = (SpecLineDialog) waitWindow(w -> w instanceof SpecLineDialog);
		new PlotFileDialogs().answer(csv).run(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_LOAD)).doClick(0));
		edt(() -> button(d, Lang.get(Lang.Str.DIALOG_BUTTON_APPLY)).doClick(0));
		// The result is copied before Delete empties the shared list.
		final List<double[]> loaded = new ArrayList<>(ConfigManager.specLineList);
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		if (!before.isEmpty())
			ConfigManager.setPlotSpecLine(before);
		// the header line is dropped, the points below it load
		assertEquals(2, loaded.size());
		assertArrayEquals(new double[] { 10, -90 }, loaded.get(0), 1e-6);
		assertArrayEquals(new double[] { 1000, -120 }, loaded.get(1), 1e-6);
	}

	@Test
	void draggingASpecLinePointPastItsNeighbourMovesOnlyThatPoint() throws Exception {
		final List<double[]> before = new ArrayList<>(ConfigManager.specLineList);
		// Points at 10 Hz, 1 kHz and 100 kHz are set directly, so the dialog opens with them.
		ConfigManager.setPlotSpecLine(List.of(new double[] { 10, -90 }, new double[] { 1e3, -120 }, new double[] { 1e5, -150 }));
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECSET));
		final SpecLineDialog d = (SpecLineDialog) waitWindow(w -> w instanceof SpecLineDialog);
		// This is the dialog's own chart, not the main plot.
		final org.jfree.chart.ChartPanel c = findAll(d, org.jfree.chart.ChartPanel.class).get(0);
		// Converting values to pixels needs a laid-out data area; a width of 0 means it has not
		// been painted yet.
		waitFor(() -> c.getScreenDataArea().getWidth() > 0);
		// the mouse picks the point at 1 kHz and drags it past 100 kHz on to 3 MHz
		edt(() -> {
			final org.jfree.chart.plot.XYPlot plot = c.getChart().getXYPlot();
			final java.awt.geom.Rectangle2D area = c.getScreenDataArea();
			// Every drag event stays on the pixel row of -120 dB, the level of the moved point, so
			// only its frequency changes.
			final int y = (int) plot.getRangeAxis().valueToJava2D(-120, area, plot.getRangeAxisEdge());
			for (double f : new double[] { 1e3, 3e5, 2e6, 3e6 })
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
						(int) plot.getDomainAxis().valueToJava2D(f, area, plot.getDomainAxisEdge()), y, 0, false));
			button(d, Lang.get(Lang.Str.DIALOG_BUTTON_APPLY)).doClick(0);
		});
		final List<double[]> line = new ArrayList<>(ConfigManager.specLineList);
		new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SPECDEL));
		if (!before.isEmpty())
			ConfigManager.setPlotSpecLine(before);
		// After the move, 100 kHz is the middle point and the dragged one is last, near 3 MHz. The
		// 300 kHz tolerance covers rounding to whole pixels.
		assertEquals(3, line.size());
		assertArrayEquals(new double[] { 1e5, -150 }, line.get(1), 1e-6);
		assertEquals(3e6, line.get(2)[0], 3e5);
	}

	// ---- Plot > Settings with the colour picker

	@Test
	void plotSettingsChangeTitleColourAndRangeLive() throws Exception {
		// Title, background and Y autorange are saved so the dialog can put them back before
		// Confirm.
		final String title = pn.getChartPanel().getTitle();
		final Color bg = (Color) pn.getChartPanel().getChart().getXYPlot().getBackgroundPaint();
		final boolean yAuto = pn.getChartPanel().getChart().getXYPlot().getRangeAxis().isAutoRange();
		// the dialog is modal: the menu click returns when it closes
		final Thread click = new Thread(() -> {
			try {
				new PlotFileDialogs().click(Lang.get(Lang.Str.MENU_PLOT_SETTINGS));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The click runs on its own thread, which waits in the modal dialog while the test fills
		// the dialog in.
		click.start();
		final APPlotConfigDialog d = (APPlotConfigDialog) waitWindow(w -> w instanceof APPlotConfigDialog);
		final List<JTextField> f = new ArrayList<>(findAll(d, JTextField.class));
		// JFormattedTextField subclasses JTextField and would shift the indexes used here, so
		// those fields are dropped. After that, f.get(6) and f.get(7) are the Y min and max.
		f.removeIf(x -> x instanceof JFormattedTextField);
		final String yMin = f.get(6).getText(), yMax = f.get(7).getText();
		// general tab: title; X tab: label, min, max, step; Y tab: label, min, max, step
		edt(() -> f.get(0).setText("Jobs title"));
		// No Confirm is pressed: the title reaches the chart as soon as the field changes.
		assertEquals("Jobs title", pn.getChartPanel().getChart().getTitle().getText());

		pickColour(d, Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_BG), new Color(200, 220, 240));
		assertEquals(new Color(200, 220, 240), pn.getChartPanel().getChart().getXYPlot().getBackgroundPaint());

		// autos.get(1) is taken as the Y axis Auto box; it is unticked before the limits are
		// typed.
		final List<AbstractButton> autos = allButtons(d, Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_AUTO));
		edt(() -> {
			if (autos.get(1).isSelected())
				autos.get(1).doClick(0);
			f.get(6).setText("-170");
			f.get(7).setText("-50");
		});
		assertEquals(-170, pn.getChartPanel().getChart().getXYPlot().getRangeAxis().getLowerBound(), 1e-9);
		assertEquals(-50, pn.getChartPanel().getChart().getXYPlot().getRangeAxis().getUpperBound(), 1e-9);

		// put back what was there, then Confirm closes the dialog
		pickColour(d, Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_COLOR_BG), bg);
		edt(() -> {
			f.get(0).setText(title == null ? "" : title);
			f.get(6).setText(yMin);
			f.get(7).setText(yMax);
			// Each click toggles the box, so it is clicked only when its state differs from the
			// saved one.
			if (yAuto != autos.get(1).isSelected())
				autos.get(1).doClick(0);
			button(d, Lang.get(Lang.Str.PLOT_SETTINGS_DIALOG_CONFIRM)).doClick(0);
		});
		// join waits up to 20 s for the modal click to return; a live thread or a dialog still
		// showing fails the test.
		click.join(20000);
		assertFalse(click.isAlive() || d.isShowing());
		assertEquals(bg, pn.getChartPanel().getChart().getXYPlot().getBackgroundPaint());
	}

	// ---- the trace list's buttons

	@Test
	void traceListAddMoveUnselectAndDelete() throws Exception {
		final PlotDataset2 first = pn.getPlots().get(0);
		// This second trace is 10 dB lower. Add puts it at the head of the list, so at 1 Hz its
		// value is -80 - 10 = -90.
		measure(-10);
		traceButton(Lang.Str.TRACELIST_BUTTON_ADD);
		assertEquals(2, pn.getPlots().size());
		final PlotDataset2 added = pn.getPlots().get(0);
		assertEquals(-90, added.getDataSeries().getY(0).doubleValue(), 1e-9);

		selectRow(0);
		// Down moves the selected trace one row, and the table selection moves with it.
		traceButton(Lang.Str.TRACELIST_BUTTON_DOWN);
		assertSame(added, pn.getPlots().get(1));
		assertEquals(1, pn.getPlotDataTable().getSelectedRow());
		traceButton(Lang.Str.TRACELIST_BUTTON_UP);
		assertSame(added, pn.getPlots().get(0));

		traceButton(Lang.Str.TRACELIST_BUTTON_UNSELECT);
		assertEquals(0, pn.getPlotDataTable().getSelectedRowCount());
		assertFalse(added.isSelected() || first.isSelected());

		// delete asks first: Cancel keeps the trace, OK removes it
		selectRow(0);
		new PlotFileDialogs().answer(JOptionPane.CANCEL_OPTION).run(() -> button(pn.getPlotConfigurationPanel(), Lang.get(Lang.Str.TRACELIST_BUTTON_DELETE)).doClick(0));
		assertEquals(2, pn.getPlots().size());
		final PlotFileDialogs ok = new PlotFileDialogs().answer(JOptionPane.OK_OPTION);
		ok.run(() -> button(pn.getPlotConfigurationPanel(), Lang.get(Lang.Str.TRACELIST_BUTTON_DELETE)).doClick(0));
		assertEquals(1, ok.seen.size());
		assertEquals(List.of(first), pn.getPlots());
	}

	@Test
	void traceListCopiesToAnotherTab() throws Exception {
		final PlotPanel am = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.AMPLITUDE_NOISE).getPlotPanel();
		final int before = am.getPlots().size();
		// A spur is added to the original trace, so the copy's offset can be checked against it.
		final Spur2 spur = new Spur2(0, 9, 10, 11, -50, -60, 10, 10, -90, null);
		pn.getPlots().get(0).getSpurList().add(spur);
		selectRow(0);
		// The click starts through PlotFileDialogs.later; the option pane it opens is answered
		// below, and done[0] is polled until the click has finished.
		final boolean[] done = PlotFileDialogs.later(() -> button(pn.getPlotConfigurationPanel(), Lang.get(Lang.Str.TRACELIST_BUTTON_COPY)).doClick(0));
		final Window w = waitWindow(x -> PlotFileDialogs.findComp((Container) x, JOptionPane.class) != null);
		edt(() -> {
			// Choosing the amplitude-noise type in the pane's combo box picks the target tab.
			PlotFileDialogs.findComp((Container) w, JComboBox.class).setSelectedItem(PlotMeasurementType.AMPLITUDE_NOISE);
			button((Container) w, UIManager.getString("OptionPane.okButtonText")).doClick(0);
		});
		waitFor(() -> done[0]);
		try {
			assertEquals(before + 1, am.getPlots().size());
			// The copy lands at index 0 of the target and takes the target's measurement type as
			// its source.
			assertEquals(PlotMeasurementType.AMPLITUDE_NOISE, am.getPlots().get(0).getDatasetSource());
			assertArrayEquals(xy(pn.getPlots().get(0).getDataSeries())[1], xy(am.getPlots().get(0).getDataSeries())[1], 1e-9);
			// an offset set on the copy leaves the original's spurs alone
			edt(() -> am.getPlots().get(0).setShiftDB(20));
			assertEquals(-50, spur.getPeakValue(false, eUnit.dBc), 1e-9);
		} finally {
			// The spur and the copied plots are removed whether or not the checks pass.
			pn.getPlots().get(0).getSpurList().remove(spur);
			SwingUtilities.invokeAndWait(() -> am.clearPlots());
		}
	}

	@Test
	void traceListEditRenamesTheSelectedTrace() throws Exception {
		final PlotDataset2 p = pn.getPlots().get(0);
		selectRow(0);
		traceButton(Lang.Str.TRACELIST_BUTTON_EDIT);
		final EditPlotDatasetDialog d = (EditPlotDatasetDialog) waitWindow(w -> w instanceof EditPlotDatasetDialog);
		try {
			edt(() -> findAll(d, JTextField.class).get(0).setText("edited"));
			// The name changes as soon as the field does, with no OK pressed.
			assertEquals("edited", p.getName());
		} finally {
			// A WINDOW_CLOSING event closes the dialog; alreadyCreated, checked below, must be
			// false afterwards.
			edt(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		}
		assertFalse(EditPlotDatasetDialog.alreadyCreated);
	}

	// ---- markers

	@Test
	void plotMarkersReadTheSelectedTrace() throws Exception {
		// the marker window's default button places one marker per decade
		edt(() -> pn.createMarkerGrid());
		final List<Marker> m = pn.getMarkers();
		// The trace spans 1 Hz to 10^6.5 Hz.
		assertEquals(9, m.size());
		for (Marker k : m) {
			final double f = k.getFrequency();
			// The trace runs from 10^0 = 1 Hz to 10^(39/6) = 10^6.5 Hz, about 3.16 MHz, and
			// markers outside that span are not in range.
			assertEquals(f >= 1 && f <= Math.pow(10, 6.5), k.isInRange(), "in range at " + f);
			if (k.isInRange())
				assertEquals(-80 - 12 * Math.log10(f), k.getCurrentValue(), 1e-6, "at " + f);
		}
		// the add button, then a click on the chart near 300 Hz
		waitFor(() -> pn.getChartPanel().getScreenDataArea().getWidth() > 0);
		edt(() -> pn.addMarker());
		// addMarker turns marker mode on; the next click on the chart places the marker and turns
		// the mode off.
		assertTrue(pn.getMarkerMode());
		edt(() -> {
			final org.jfree.chart.plot.XYPlot plot = pn.getChartPanel().getChart().getXYPlot();
			final java.awt.geom.Rectangle2D area = pn.getChartPanel().getScreenDataArea();
			final int x = (int) plot.getDomainAxis().valueToJava2D(300, area, plot.getDomainAxisEdge());
			pn.getChartPanel().dispatchEvent(new MouseEvent(pn.getChartPanel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					x, (int) area.getCenterY(), 1, false, MouseEvent.BUTTON1));
		});
		assertFalse(pn.getMarkerMode());
		assertEquals(10, m.size());
		// The clicked frequency is found again within 5 %, because the pixel position rounds it.
		final Marker at300 = m.stream().filter(k -> Math.abs(k.getFrequency() / 300 - 1) < 0.05).findFirst().orElse(null);
		assertNotNull(at300, m.toString());
		// linear between the samples at 10^(14/6) and 10^(15/6) Hz
		final double x0 = Math.pow(10, 14 / 6.0), x1 = Math.pow(10, 15 / 6.0);
		final double y0 = -80 - 12 * 14 / 6.0, y1 = -80 - 12 * 15 / 6.0;
		// 300 Hz lies between 10^(14/6) ≈ 215 Hz and 10^(15/6) ≈ 316 Hz, and the value is
		// interpolated linearly in frequency, not in log frequency.
		assertEquals(y0 + (y1 - y0) * (at300.getFrequency() - x0) / (x1 - x0), at300.getCurrentValue(), 1e-6);
		// m is the panel's live list, since it grew to 10 without being fetched again, so deleting
		// one marker brings it back to 9.
		edt(() -> pn.deleteMarker(0));
		assertEquals(9, m.size());
	}

	@Test
	void markerWindowAddButtonPlacesAMarker() throws Exception {
		final APChartPanel2 cp = pn.getChartPanel();
		// Window positions and the marker list flags are saved here and put back in the finally
		// block.
		final int[] pos = cp.getWinPositions();
		final boolean shown = cp.isShowMarkerList(), vis = ConfigManager.getConfig().getMainPlotConfiguration().wMark.vis;
		waitFor(() -> cp.getScreenDataArea().getWidth() > 0);
		final java.awt.geom.Rectangle2D area = cp.getScreenDataArea();
		try {
			// markers from the plot panel; the marker window at the top right, the others at the bottom left
			edt(() -> {
				pn.createMarkerGrid();
				ConfigManager.getConfig().getMainPlotConfiguration().wMark.vis = true;
				cp.setShowMarkersList(true);
				cp.setWinPositions(new int[] { 0, 10000, 0, 10000, 10000, 0, 0, 10000, 0, 10000 });
			});
			shot(cp);
			// the window's add button, then a click on the chart places the marker
			edt(() -> press(cp, (int) area.getMaxX() - 34, (int) area.getY() + 22));
			assertTrue(pn.getMarkerMode());
			shot(cp);
			edt(() -> cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					(int) area.getCenterX(), (int) area.getCenterY(), 1, false, MouseEvent.BUTTON1)));
			// The nine grid markers plus the one just placed.
			assertEquals(10, pn.getMarkers().size());
			shot(cp);
		} finally {
			edt(() -> {
				ConfigManager.getConfig().getMainPlotConfiguration().wMark.vis = vis;
				cp.setShowMarkersList(shown);
				cp.setWinPositions(pos);
			});
		}
	}

	@Test
	void crosshairFollowsTheMouse() throws Exception {
		final APChartPanel2 cp = pn.getChartPanel();
		waitFor(() -> cp.getScreenDataArea().getWidth() > 0);
		final java.awt.geom.Rectangle2D area = cp.getScreenDataArea();
		// The two mouse positions are 20 px apart; the first is at 30 % of the data area's width,
		// on its middle row.
		final int x1 = (int) (area.getX() + area.getWidth() * 0.3), y = (int) area.getCenterY();
		final java.awt.image.BufferedImage[] at = new java.awt.image.BufferedImage[2];
		edt(() -> cp.setEnableCrosshair(true));
		for (int i = 0; i < 2; i++) {
			final int x = x1 + 20 * i;
			edt(() -> cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
			at[i] = shot(cp);
		}
		// the vertical line stands at x1 while the mouse is there and moves on with it
		int rows = 0;
		// A row counts once if any of the three columns around x1 differs between the two images.
		// The line that moved away must change more than half the rows.
		for (int r = (int) area.getY() + 1; r < area.getMaxY() - 1; r++)
			for (int c = x1 - 1; c <= x1 + 1; c++)
				if (at[0].getRGB(c, r) != at[1].getRGB(c, r)) {
					rows++;
					break;
				}
		assertTrue(rows > area.getHeight() / 2, "rows changed " + rows);
	}

	@Test
	void spectrumMarkersFindPeaksAndDeltas() throws Exception {
		final SpecMonitoringTab2 tab = (SpecMonitoringTab2) Gui.gui.getTab(SpecMonitoringTab2.class);
		// a spectrum as the measurement hands it over: floor -100 dBm, peaks at 1.1 GHz (-20),
		// 1.3 GHz (-40) and 1.6 GHz (-60)
		final double[][] s = new double[2][101];
		// Frequencies run from 1 GHz to 2 GHz in 10 MHz steps, and indexes 10, 30 and 60 hold the
		// peaks. The floor alternates between -100 and -99, so it is not flat.
		for (int i = 0; i <= 100; i++) {
			s[0][i] = 1e9 + i * 1e7;
			s[1][i] = i == 10 ? -20 : i == 30 ? -40 : i == 60 ? -60 : -100 + (i % 2);
		}
		// The chart with eight markers is the one the buttons below drive. The markers'
		// frequencies are saved for the finally block.
		final List<Marker> markers = findAll(tab, APChartPanel2.class).stream().filter(c -> c.getMarkers() != null && c.getMarkers().size() == 8)
				.findFirst().get().getMarkers();
		final double[] at = new double[8];
		for (int i = 0; i < 8; i++)
			at[i] = markers.get(i).getFrequency();
		// The spectrum shown before is saved so it can be put back.
		final double[][] old = spectrum(tab);
		edt(() -> tab.setSpectrumTrace(s));
		final List<MarkerButton> mb = findAll(tab, MarkerButton.class);
		final List<PeakButton> pb = findAll(tab, PeakButton.class);
		final Marker m1 = markers.get(0), m2 = markers.get(1);
		// Index 4 of the eight markers holds the first delta marker.
		final DeltaMarker d1 = (DeltaMarker) markers.get(4);
		try {
			// marker 1: top peak, then the next lower ones, then back to the top
			edt(() -> pb.get(0).doClick(0));
			assertTrue(m1.isShowMarker());
			assertEquals(1.1e9, m1.getFrequency(), 1);
			assertEquals(-20, m1.getCurrentValue(), 1e-9);
			edt(() -> pb.get(1).doClick(0));
			assertEquals(1.3e9, m1.getFrequency(), 1);
			edt(() -> pb.get(1).doClick(0));
			assertEquals(1.6e9, m1.getFrequency(), 1);
			edt(() -> pb.get(1).doClick(0));
			assertEquals(1.1e9, m1.getFrequency(), 1);
			// the marker button toggles the marker
			edt(() -> mb.get(1).doClick(0));
			assertTrue(m2.isShowMarker());
			edt(() -> mb.get(1).doClick(0));
			assertFalse(m2.isShowMarker());

			// delta 1 refers to marker 1 until its box picks marker 2
			assertSame(m1, d1.getReference());
			final MarkerReferenceComboBox ref = findAll(tab, MarkerReferenceComboBox.class).get(0);
			edt(() -> ref.setSelectedIndex(1));
			assertSame(m2, d1.getReference());
			// Changing the reference also moves d1 from marker 1's delta list to marker 2's.
			assertTrue(m2.getDeltas().contains(d1) && !m1.getDeltas().contains(d1));
			// The ninth peak button moves delta 1 to the top peak at 1.1 GHz.
			edt(() -> pb.get(8).doClick(0));
			assertEquals(1.1e9, d1.getFrequency(), 1);
		} finally {
			edt(() -> {
				// Puts back the reference, the marker positions, the hidden state of the markers
				// and the old spectrum, on the event thread.
				findAll(tab, MarkerReferenceComboBox.class).get(0).setSelectedIndex(0);
				for (int i = 0; i < 8; i++) {
					markers.get(i).setPosition(at[i]);
					markers.get(i).setShowMarker(false);
				}
				tab.setSpectrumTrace(old);
			});
		}
	}

	// ---- statistics, jitter and Allan panels

	@Test
	void statisticsPanelComputesJitterAndAllanAndExportsAdev() throws Exception {
		selectRow(0);
		final JTabbedPane sub = pnTab.getPlotTabbedPane();
		edt(() -> sub.setSelectedComponent(pn.getStatisticsPanel()));
		final XYSeries allan = allanSeries();
		waitFor(() -> allan.getItemCount() > 0);
		// tau from 1/fMax to 1/fMin in 10 % steps
		final double fMax = Math.pow(10, 39 / 6.0);
		int n = 0;
		for (double t = 1 / fMax; t <= 1; t *= 1.1)
			n++;
		assertEquals(n, allan.getItemCount());
		assertEquals(1 / fMax, allan.getX(0).doubleValue(), 1e-12);
		// Export ADEV hands the unscaled Allan deviation to the time stability tab
		edt(() -> button(pn.getStatisticsPanel(), Lang.get(Lang.Str.PLOT_STATISTICS_EXPORT_ADEV)).doClick(0));
		try {
			assertTrue(StabilityManager.showAdevPn);
			assertEquals(n, StabilityManager.adevPn[0].length);
			// the chart shows the same values scaled by one power of ten
			final double factor = allan.getY(0).doubleValue() / StabilityManager.adevPn[1][0];
			assertEquals(Math.rint(Math.log10(factor)), Math.log10(factor), 1e-9);
			for (int i = 0; i < n; i++)
				assertEquals(allan.getY(i).doubleValue(), StabilityManager.adevPn[1][i] * factor, 1e-9 * allan.getY(i).doubleValue());
		} finally {
			// Deleting the import on the time stability tab clears showAdevPn, which is checked
			// after the finally block.
			edt(() -> button(StabilityManager.getTimeStabilityTab(), Lang.get(Lang.Str.TSTAB_CONFIG_DELIMPORT)).doClick(0));
		}
		assertFalse(StabilityManager.showAdevPn);
		// the jitter integrated from each offset up to the end of the jitter range
		final List<Double> jitter = new ArrayList<>();
		edt(() -> {
			// Series 0 of dataset 1 in the statistics panel's first chart holds the jitter values.
			final XYSeries js = (XYSeries) ((org.jfree.data.xy.XYSeriesCollection) ((org.jfree.chart.ChartPanel) findAll(pn.getStatisticsPanel(),
					org.jfree.chart.ChartPanel.class).get(0)).getChart().getXYPlot().getDataset(1)).getSeries(0);
			for (int i = 0; i < js.getItemCount(); i++)
				jitter.add(js.getY(i).doubleValue());
		});
		assertTrue(jitter.size() > 10, jitter.toString());
		// Integrating from a higher start offset covers a smaller range, so no point may exceed
		// the one before it, and the last point must be strictly lower than the first.
		for (int i = 1; i < jitter.size(); i++)
			assertTrue(jitter.get(i) <= jitter.get(i - 1), "jitter grows at " + i);
		assertTrue(jitter.get(0) > jitter.get(jitter.size() - 1));
	}

	// ---- helpers

	/** A phase-noise trace as a measurement hands it over at its end: L(f) = -80 + shift - 12 log10 f. */
	private void measure(double shift) throws Exception {
		// Forty points at six per decade: f = 10^(i/6), from 1 Hz to 10^6.5 Hz. At 1 kHz (i = 18)
		// with shift 0, L = -80 - 36 = -116.
		final double[][] d = new double[2][40];
		for (int i = 0; i < 40; i++) {
			d[0][i] = Math.pow(10, i / 6.0);
			d[1][i] = -80 + shift - 12 * Math.log10(d[0][i]);
		}
		// The PlotInfo marks an absolute phase-noise trace with a log offset axis in Hz and a
		// linear level axis in dBc/Hz.
		ConfigManager.setTrace(d, null, false, new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE, 1, 100e6, 5, 0, 1, 1,
				new APAxes("Offset", "L", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null),
				1, 1, 1, 1, 1, false, 0, 0, 0, "SN", "FW", "DESC", "GUI"), new ArrayList<>());
		// The panel is polled until it shows 40 points whose first value is -80 + shift, so a
		// trace from before the call cannot pass.
		waitFor(() -> pn.getTraces().size() > 0 && pn.getTraces().get(0).getFullData().getItemCount() == 40
				&& Math.abs(pn.getTraces().get(0).getFullData().getY(0).doubleValue() - (-80 + shift)) < 1e-9);
	}

	private void traceButton(Lang.Str text) throws Exception {
		edt(() -> button(pn.getPlotConfigurationPanel(), Lang.get(text)).doClick(0));
	}

	private void selectRow(int r) throws Exception {
		edt(() -> pn.getPlotDataTable().setRowSelectionInterval(r, r));
	}

	private double[] specPolygon() throws Exception {
		// A one-element array lets the lambda run on the event thread hand back its result.
		final double[][] r = { null };
		edt(() -> {
			// Only a polygon whose fill has a red channel of 255 counts as the spec line; its
			// coordinates come back as x, y pairs, or null when there is none.
			for (Object a : ((AbstractXYItemRenderer) pn.getChartPanel().getChart().getXYPlot().getRenderer()).getAnnotations())
				if (a instanceof XYPolygonAnnotation && ((XYPolygonAnnotation) a).getFillPaint() != null
						&& ((Color) ((XYPolygonAnnotation) a).getFillPaint()).getRed() == 255)
					r[0] = ((XYPolygonAnnotation) a).getPolygonCoordinates();
		});
		return r[0];
	}

	/** Clicks the colour label with the given caption and answers the colour picker with c. */
	private static void pickColour(Container d, String caption, Color c) throws Exception {
		// get() throws when no label has this caption.
		final JLabel l = findAll(d, JLabel.class).stream().filter(x -> caption.equals(x.getText())).findFirst().get();
		// The click starts through later; done[0] is polled after the chooser has been answered
		// with OK.
		final boolean[] done = PlotFileDialogs.later(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
		final Window w = waitWindow(x -> PlotFileDialogs.findComp((Container) x, JColorChooser.class) != null);
		edt(() -> {
			PlotFileDialogs.findComp((Container) w, JColorChooser.class).setColor(c);
			// OK is looked up by the ColorChooser.okText caption from UIManager, so the lookup
			// follows the current look and feel.
			button((Container) w, UIManager.getString("ColorChooser.okText")).doClick(0);
		});
		waitFor(() -> done[0]);
	}

	private XYSeries allanSeries() throws Exception {
		final XYSeries[] r = { null };
		edt(() -> {
			// The Allan chart is the one with a single series keyed "Allan Deviation"; the result
			// is null if there is none.
			for (org.jfree.chart.ChartPanel c : findAll(pn.getStatisticsPanel(), org.jfree.chart.ChartPanel.class))
				if (c.getChart().getXYPlot().getDataset().getSeriesCount() == 1
						&& "Allan Deviation".equals(c.getChart().getXYPlot().getDataset().getSeriesKey(0)))
					r[0] = ((org.jfree.data.xy.XYSeriesCollection) c.getChart().getXYPlot().getDataset()).getSeries(0);
		});
		return r[0];
	}

	/** The chart panel painted into an image as the screen shows it. */
	private static java.awt.image.BufferedImage shot(APChartPanel2 cp) throws Exception {
		// The image takes the panel's current size, and the painting runs on the event thread.
		final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(cp.getWidth(), cp.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		edt(() -> {
			final java.awt.Graphics2D g = img.createGraphics();
			cp.paint(g);
			g.dispose();
		});
		return img;
	}

	/** A left click (press and release) at x, y on the chart panel. */
	private static void press(APChartPanel2 cp, int x, int y) {
		// Only PRESSED and RELEASED are sent; no MOUSE_CLICKED event follows them.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			cp.dispatchEvent(new MouseEvent(cp, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The spectrum the tab shows, as its series 0 holds it (null when it has none). */
	private static double[][] spectrum(SpecMonitoringTab2 tab) throws Exception {
		final double[][][] r = { null };
		edt(() -> {
			for (org.jfree.chart.ChartPanel c : findAll(tab, org.jfree.chart.ChartPanel.class))
				if (c.getChart() != null && c.getChart().getXYPlot().getDataset() != null && c.getChart().getXYPlot().getDataset().getSeriesCount() > 0
						&& "spectrumDataA".equals(c.getChart().getXYPlot().getDataset().getSeriesKey(0)))
					r[0] = xy(((org.jfree.data.xy.XYSeriesCollection) c.getChart().getXYPlot().getDataset()).getSeries(0));
		});
		return r[0];
	}

	static AbstractButton button(Container c, String text) {
		// The first of the matching buttons is returned; when none matches, an AssertionError
		// names the missing text.
		final List<AbstractButton> l = allButtons(c, text);
		if (l.isEmpty())
			throw new AssertionError("no button " + text);
		return l.get(0);
	}

	static List<AbstractButton> allButtons(Container c, String text) {
		final List<AbstractButton> r = new ArrayList<>();
		// The text must match exactly, case included. A button whose text is null never matches,
		// because the given text is the receiver of equals.
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (text.equals(b.getText()))
				r.add(b);
		return r;
	}

	private static Window waitWindow(Predicate<Window> which) throws Exception {
		// Polls every window every 100 ms for up to 15 s and returns the first showing one the
		// predicate accepts.
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && which.test(w))
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}

	private static void edt(Runnable r) throws Exception {
		// invokeAndWait blocks the test thread until the action has run on the event thread.
		SwingUtilities.invokeAndWait(r);
		// lets the invokeLater work the action queued run as well
		SwingUtilities.invokeAndWait(() -> { });
	}

}
