package dorrito.apph.gui;

import static dorrito.apph.config.language.Lang.Str.DIALOG_DELETE_TRACE;
import static dorrito.apph.config.language.Lang.Str.DIALOG_DELETE_TRACE_TITLE;
import static dorrito.apph.config.language.Lang.Str.DIALOG_TOOMANYTRACE;
import static dorrito.apph.config.language.Lang.Str.PLOT_EDIT_EXPORT_DIALOG;
import static dorrito.apph.config.language.Lang.Str.PLOT_EDIT_EXPORT_TITLE;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_ADD;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_COPY;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_DELETE;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_DOWN;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_EDIT;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_UNSELECT;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_UP;
import static dorrito.apph.config.language.Lang.Str.UNIT_GHZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_HZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_KHZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_MHZ;
import static dorrito.apph.gui.Gui.gui;
import static dorrito.apph.gui.dialog.APDialogFactory.showShortInformation;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.component.MarkerListRenderer;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.component.table.APTableExportModel;
import dorrito.apph.gui.component.table.APTableModel;
import dorrito.apph.gui.component.table.ColorEditor;
import dorrito.apph.gui.component.table.ColorRenderer;
import dorrito.apph.gui.component.table.DatasetExportRenderer;
import dorrito.apph.gui.component.table.DatasetRenderer;
import dorrito.apph.gui.component.table.StringExportRenderer;
import dorrito.apph.gui.component.table.StringRenderer;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeries;

public class PlotPanel extends JPanel {

	private static final Color listSelectionColor = new Color(215, 232, 255);
	private List<PlotDataset2> traceDataset;
	private List<PlotDataset2> plotDataset;
	private ArrayList<XYSeries> traceSeries;
	private ArrayList<Marker> markers;
	private XYSeries allanSeries;
	private ValueAxis allanYAxis;

	public void setAllanData(ArrayList<double[]> allanData) {
		allanSeries.clear();
		if (allanData != null) {
			double minimumY = Double.MAX_VALUE;
			for (double[] point : allanData)
				if (minimumY > point[1])
					minimumY = point[1];
			// scale so that the smallest value lies between 1 and 10
			double factorY = Math.pow(10, -Math.floor(Math.log10(minimumY)));
			((APPHSmallLogAxis) allanYAxis).setFactor(factorY);
			// Worked example of the scaling: a smallest value of 0.0032 gives log10 = -2.49, floor
			// -3, factor 10^3 = 1000, so it is plotted as 3.2. The axis gets the same factor so
			// its labels can show the unscaled values.
			for (double[] point : allanData)
				allanSeries.add(point[0], point[1] * factorY, false);
			allanSeries.fireSeriesChanged();
			int size = allanData.size();
			// The stability data keeps the unscaled values: row 0 holds the x values and row 1 the
			// original y values, one column per point, in input order.
			StabilityManager.adevPn = new double[2][size];
			for (int i = 0; i < size; i++) {
				final double[] pp = allanData.get(i);
				StabilityManager.adevPn[0][i] = pp[0];
				StabilityManager.adevPn[1][i] = pp[1];
			}
		}
	}

	/**
	 * Picks the unit by magnitude and keeps about three significant digits, for example 12345
	 * gives "12.3" followed by the kHz unit. Values from 1000 MHz up are shown in GHz with one
	 * decimal.
	 */
	private String getFreqStr(double f) {
		String result = "";
		if (f < 1)
			result = String.format("%.2f%s", f, Lang.get(UNIT_HZ));
		else if (f < 1000)
			result = String.format("%.0f%s", f, Lang.get(UNIT_HZ));
		else if (f < 10000)
			result = String.format("%.2f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 100000)
			result = String.format("%.1f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 1000000)
			result = String.format("%.0f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 10000000)
			result = String.format("%.2f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 100000000)
			result = String.format("%.1f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 1000000000)
			result = String.format("%.0f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else
			result = String.format("%.1f%s", f / 1000000000., Lang.get(UNIT_GHZ));
		return result;
	}

	/**
	 * Same ranges as getFreqStr with one extra decimal, for example 12345 gives "12.35" followed
	 * by the kHz unit.
	 */
	private String getFreqStrPlus(double f) {
		String result = "";
		if (f < 1)
			result = String.format("%.3f%s", f, Lang.get(UNIT_HZ));
		else if (f < 1000)
			result = String.format("%.1f%s", f, Lang.get(UNIT_HZ));
		else if (f < 10000)
			result = String.format("%.3f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 100000)
			result = String.format("%.2f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 1000000)
			result = String.format("%.1f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 10000000)
			result = String.format("%.3f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 100000000)
			result = String.format("%.2f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 1000000000)
			result = String.format("%.1f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else
			result = String.format("%.2f%s", f / 1000000000., Lang.get(UNIT_GHZ));
		return result;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	private JList<Marker> markerList = null;
	private JList<Marker> getMarkerList() {
		if (markerList == null) {
			markers = new ArrayList<>();
			// The list starts empty and is built from an array snapshot, so entries added to
			// markers later do not show in this JList by themselves.
			markerList = new JList<Marker>(markers.toArray(new Marker[markers.size()]));
			markerList.setCellRenderer(new MarkerListRenderer());
			markerList.setSelectionBackground(listSelectionColor);
		}
		return markerList;
	}

	public void moveSeries(boolean up) {
		// Only the lead selected row is moved, even when several rows are selected.
		int ind = getPlotDataTable().getSelectedRow();
		if (ind == -1)
			return;
		boolean changed = false;
		if (up && ind - 1 >= 0) {
			// The swap is done under the shared dataset lock because the same list is read
			// elsewhere while the lock is held. The selection then follows the moved row.
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				Collections.swap(plotDataset, ind, ind - 1);
			}
			getPlotDataTable().getSelectionModel().setSelectionInterval(ind - 1, ind - 1);
			// Both swapped rows are repainted. Moving the first row up or the last row down
			// changes nothing and skips the refresh.
			getModel().fireTableRowsUpdated(ind - 1, ind);
			changed = true;
		} else if (!up && ind + 1 < plotDataset.size()) {
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				Collections.swap(plotDataset, ind, ind + 1);
			}
			getPlotDataTable().getSelectionModel().setSelectionInterval(ind + 1, ind + 1);
			getModel().fireTableRowsUpdated(ind, ind + 1);
			changed = true;
		}
		if (changed)
			refreshRenderer();
	}

	public void deleteSelected() {
		int[] ind = getPlotDataTable().getSelectedRows();
		// With no row selected, delete clears the live trace instead and asks for no confirmation.
		if (ind == null || ind.length == 0) {
			clearTrace();
		} else {
			int re = JOptionPane.showConfirmDialog(parent, Lang.get(DIALOG_DELETE_TRACE), Lang.get(DIALOG_DELETE_TRACE_TITLE), JOptionPane.OK_CANCEL_OPTION);
			// Cancelling returns before anything is removed, and the plot selection flags are not
			// recomputed.
			if (re != JOptionPane.OK_OPTION)
				return;
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				// Rows are removed from the highest index down, so each removal leaves the smaller
				// indices still to be removed unchanged. JTable reports selected rows in ascending
				// order, which is what this loop relies on.
				for (int i = ind.length - 1; i >= 0; i--) {
					Color col = plotDataset.get(ind[i]).getColor();
					// Only colours from the initial palette go back into the free pool; colours
					// the user picked are dropped with the trace.
					if (initColorSet.contains(col))
						colorSet.add(col);
					plotDataset.remove(ind[i]);
					getModel().fireTableRowsDeleted(ind[i], ind[i]);
				}
			}
			refreshRenderer();
		}
		updatePlotSelection();
	}

	private void exportSelectedPlots() {
		final PlotMeasurementType selectedTab = getSelectedTabFromUser();
		if (selectedTab == null)
			return;
		// The limit counts the traces of this panel, not of the target tab. Reaching 100 stops the
		// export before anything is copied.
		if (plotDataset.size() >= 100) {
			showShortInformation(2000, Lang.get(DIALOG_TOOMANYTRACE));
			return;
		}
		final List<PlotDataset2> datasetList = gatherSelectedDatasets();
		final List<PlotDataset2> copiedDatasets = getCopiedDatasetList(datasetList, selectedTab);
		updateGuiWithCopiedDatasets(copiedDatasets, selectedTab);
	}

	public static List<PlotMeasurementType> getAvailablePlotConfigurations() {
		final APDevice dev = ConnectionHandler.getCurrentDevice();
		final boolean connected = ConnectionHandler.isConnected();
		final boolean debugVersion = APVersionControl.debugVersion;

		// When disconnected, every measurement type is offered. Short-circuit evaluation means dev
		// is only used when connected and not in the debug build.
		final boolean optionAM = !connected || debugVersion || dev.hasOptionAM();
		final boolean option12 = !connected || debugVersion || dev.hasFNMeasurement();
		final boolean option1S = !connected || debugVersion || dev.hasOptionAPN();

		List<PlotMeasurementType> availableTabs = new ArrayList<>();
		// Absolute phase noise and baseband are always offered, whatever options the device has.
		availableTabs.add(PlotMeasurementType.ABSOLUTE_PHASENOISE);
		if (option1S)
			availableTabs.add(PlotMeasurementType.ADDITIVE_PHASENOISE);
		if (optionAM)
			availableTabs.add(PlotMeasurementType.AMPLITUDE_NOISE);
		if (option12)
			availableTabs.add(PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT);
		availableTabs.add(PlotMeasurementType.BASEBAND);
		return availableTabs;
	}

	private static PlotMeasurementType getSelectedTabFromUser() {
		final List<PlotMeasurementType> availableTabs = getAvailablePlotConfigurations();

		// Returns null when the user cancels; the caller treats that as aborting the export.
		final PlotMeasurementType selectedTab = (PlotMeasurementType) JOptionPane.showInputDialog(gui,
				Lang.get(PLOT_EDIT_EXPORT_DIALOG), Lang.get(PLOT_EDIT_EXPORT_TITLE), JOptionPane.QUESTION_MESSAGE, null,
				availableTabs.toArray(), gui.getSelectedPlotMeasurementType());
		return selectedTab;
	}

	private List<PlotDataset2> gatherSelectedDatasets() {
		final List<PlotDataset2> datasetList = new ArrayList<>();
		final int[] selectedRows = getPlotDataTable().getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0) {
			// With no row selected, the first live trace is exported instead. It is copied so that
			// later updates to the live trace do not change the exported data.
			if (traceDataset.isEmpty() || traceDataset.get(0).getDataSeries().isEmpty())
				return datasetList;
			final PlotDataset2 copy = traceDataset.get(0).copy();
			if (copy.isVisible() && !copy.getFullData().isEmpty())
				datasetList.add(copy);
		} else {
			for (int row : selectedRows) {
				// Selected stored traces are not copied here; getCopiedDatasetList makes the
				// copies. Hidden or empty traces are skipped.
				final PlotDataset2 copy = plotDataset.get(row);
				if (copy.isVisible() && !copy.getFullData().isEmpty()) {
					datasetList.add(copy);
				}
			}
		}
		return datasetList;
	}

	private static List<PlotDataset2> getCopiedDatasetList(List<PlotDataset2> datasetList, PlotMeasurementType selectedTab) {
		final List<PlotDataset2> copiedDatasets = new ArrayList<>();
		// The list is walked backwards and each copy is later inserted at index 0, so the copies
		// keep their original order at the top of the target table. For example, A,B becomes B',A'
		// here, and inserting each at 0 gives A',B'.
		for (int i = datasetList.size() - 1; i >= 0; i--) {
			PlotDataset2 copy = datasetList.get(i).copy();
			if (copy != null) {
				// A copy with an empty name gets a default name, so it can be told apart in the
				// target list.
				if (copy.getName().isEmpty())
					copy.setName("copy of trace");
				copy.setDatasetSource(selectedTab);
				copiedDatasets.add(copy);
			}
		}
		return copiedDatasets;
	}

	private static void updateGuiWithCopiedDatasets(final List<PlotDataset2> copiedDatasets, final PlotMeasurementType selectedTab) {
		final PlotPanel panel = gui.getTabByPlotMeasurementType(selectedTab).getPlotPanel();
		for (final PlotDataset2 dataset : copiedDatasets)
			panel.plotDataset.add(0, dataset);
		panel.getModel().fireTableRowsInserted(0, copiedDatasets.size());
		panel.getPlotDataTable().getSelectionModel().addSelectionInterval(0, 0);
		panel.refreshRenderer();
	}

	public void clearTrace() {
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			traceDataset.clear();
		}
		traceSeries.clear();
		refreshRenderer();
	}

	/**
	 * Pool of colours free for new traces. Deleting a trace returns its colour here only if
	 * initColorSet contains it.
	 */
	public final Set<Color> colorSet = new HashSet<>();

	private final Set<Color> initColorSet = new HashSet<>();

	private JTable plotDataTable;
	private JTable exportDataTable;
	private APTableModel apmodel = null;
	private APTableExportModel apExportModel = null;

	public JTable getPlotDataTable() {
		if (plotDataTable == null) {

			plotDataTable = new JTable(getModel());
			plotDataTable.setFont(plotDataTable.getFont().deriveFont(14f));
			plotDataTable.setPreferredScrollableViewportSize(new Dimension(650, 70));
			plotDataTable.setFillsViewportHeight(true);
			plotDataTable.setTableHeader(null);
			plotDataTable.setShowVerticalLines(false);
			plotDataTable.setIntercellSpacing(new Dimension(1, 1));
			plotDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			plotDataTable.setSelectionBackground(listSelectionColor);
			plotDataTable.setRowSelectionAllowed(true);
			plotDataTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
			plotDataTable.setDefaultRenderer(PlotDataset2.class, new DatasetRenderer(true));
			plotDataTable.setDefaultRenderer(String.class, new StringRenderer(plotDataset));
			plotDataTable.setDefaultEditor(Color.class, new ColorEditor());
			plotDataTable.setRowHeight(25);

			// sizing
			plotDataTable.getColumnModel().getColumn(0).setPreferredWidth(20);
			plotDataTable.getColumnModel().getColumn(0).setMinWidth(20);
			plotDataTable.getColumnModel().getColumn(0).setMaxWidth(20);
			plotDataTable.getColumnModel().getColumn(1).setPreferredWidth(300);
			plotDataTable.getColumnModel().getColumn(1).setMinWidth(300);
			plotDataTable.getColumnModel().getColumn(1).setMaxWidth(300);
			plotDataTable.getColumnModel().getColumn(2).setPreferredWidth(165);
			plotDataTable.getColumnModel().getColumn(2).setMinWidth(165);
			plotDataTable.getColumnModel().getColumn(2).setMaxWidth(165);
			plotDataTable.getColumnModel().getColumn(4).setPreferredWidth(25);
			plotDataTable.getColumnModel().getColumn(4).setMinWidth(25);
			plotDataTable.getColumnModel().getColumn(4).setMaxWidth(25);
			// sizing end

			plotDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// While the selection is still changing, only the selection flags are updated;
					// the renderer is refreshed once the change settles.
					if (e.getValueIsAdjusting()) {
						updatePlotSelection();
					} else {
						refreshRenderer();
					}
				}

			});

			plotDataTable.setDropTarget(new DropTarget() {
				private static final long serialVersionUID = 1064515817401007403L;

				// A file dropped onto the table is loaded as a trace.
				public synchronized void drop(DropTargetDropEvent event) {
					loadFileFromDropEvent(event);
				}
			});
			plotDataTable.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent event) {
					final JTable target = (JTable) event.getSource();
					// A double click opens the editor only while a row is selected.
					if (event.getClickCount() == 2 && target.getSelectedRow() != -1)
						editSeries();
				}
			});
		}
		return plotDataTable;
	}

	public JTable getPlotDataExportTable() {
		if (exportDataTable == null) {
			exportDataTable = new JTable(getExportModel());
			exportDataTable.setFont(exportDataTable.getFont().deriveFont(14f));
			exportDataTable.setPreferredScrollableViewportSize(new Dimension(425, 70));
			exportDataTable.setFillsViewportHeight(true);
			exportDataTable.setTableHeader(null);
			exportDataTable.setShowVerticalLines(false);
			exportDataTable.setIntercellSpacing(new Dimension(1, 1));
			exportDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			exportDataTable.setSelectionBackground(listSelectionColor);
			exportDataTable.setRowSelectionAllowed(true);
			exportDataTable.setColumnSelectionAllowed(false);
			exportDataTable.setDefaultRenderer(PlotDataset2.class, new DatasetExportRenderer(true));
			exportDataTable.setDefaultRenderer(String.class, new StringExportRenderer(plotDataset));
			exportDataTable.setRowHeight(25);

			// sizing
			exportDataTable.getColumnModel().getColumn(0).setPreferredWidth(150);
			exportDataTable.getColumnModel().getColumn(0).setMinWidth(150);
			exportDataTable.getColumnModel().getColumn(0).setMaxWidth(150);
			exportDataTable.getColumnModel().getColumn(1).setPreferredWidth(165);
			exportDataTable.getColumnModel().getColumn(1).setMinWidth(165);
			exportDataTable.getColumnModel().getColumn(1).setMaxWidth(165);
			// sizing end

			exportDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateExportSelection();
				}
			});
		}
		// Each call reselects every row, so the export selection is reset to all traces whenever
		// the table is fetched.
		exportDataTable.getSelectionModel().clearSelection();
		for (int i = 0; i < plotDataset.size(); i++) {
			exportDataTable.getSelectionModel().addSelectionInterval(i, i);
		}
		return exportDataTable;
	}

	private void updatePlotSelection() {
		boolean anySelection = false;
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			for (int i = 0; i < plotDataset.size(); i++) {
				if (plotDataTable.isRowSelected(i))
					anySelection = true;
				// Every row's flag is rewritten, so deselected rows are cleared as well as
				// selected rows set.
				plotDataset.get(i).setSelected(plotDataTable.isRowSelected(i));
			}
			if (!traceDataset.isEmpty()) {
				// The live trace counts as selected only while no stored trace row is selected.
				traceDataset.get(0).setSelected(!anySelection);
			}
		}
	}

	private void updateExportSelection() {
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			for (int i = 0; i < plotDataset.size(); i++) {
				// Relies on table rows matching plotDataset indices one to one.
				plotDataset.get(i).setSelectedForExport(exportDataTable.isRowSelected(i));
			}
		}
	}

	public APTableModel getModel() {
		if (apmodel == null) {
			apmodel = new APTableModel();
			apmodel.setDataSet(plotDataset);
			// Any model change, including the row events fired by moves, deletes and inserts,
			// refreshes the plot.
			apmodel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent evt) {
					refreshRenderer();
				}
			});
		}
		return apmodel;
	}

	public APTableExportModel getExportModel() {
		if (apExportModel == null) {
			apExportModel = new APTableExportModel();
			apExportModel.setDataSet(plotDataset);
			apExportModel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent evt) {
					refreshRenderer();
				}
			});
		}
		return apExportModel;
	}

	private JButton[] plotListButtonArray;

	private JButton[] getPlotListButtonArray() {
		if (plotListButtonArray == null) {
			// The button order (up, down, edit, unselect, delete, add, copy) is the array index
			// order.
			plotListButtonArray = new JButton[] { new GradientButton(Lang.get(TRACELIST_BUTTON_UP)), new GradientButton(Lang.get(TRACELIST_BUTTON_DOWN)), new GradientButton(Lang.get(TRACELIST_BUTTON_EDIT)),
					new GradientButton(Lang.get(TRACELIST_BUTTON_UNSELECT)), new GradientButton(Lang.get(TRACELIST_BUTTON_DELETE)), new GradientButton(Lang.get(TRACELIST_BUTTON_ADD)), new GradientButton(Lang.get(TRACELIST_BUTTON_COPY)) };
			for (int i = 0; i < plotListButtonArray.length; i++) {
				// Without a margin or focus ring, the labels fit in small buttons.
				plotListButtonArray[i].setFocusPainted(false);
				plotListButtonArray[i].setMargin(new Insets(0, 0, 0, 0));
			}
		}
		return plotListButtonArray;
	}

	private Tab parent = null;
}
