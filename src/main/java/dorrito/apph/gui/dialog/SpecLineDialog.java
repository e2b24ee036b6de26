package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.component.table.DoubleRenderer;
import dorrito.apph.security.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DefaultXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.FilesystemFilter;

public class SpecLineDialog extends JDialog {
	private static final long serialVersionUID = -440912531453022983L;
	/**
	 * List of data points of the spec line
	 */
	private final List<double[]> points = new ArrayList<>();
	/**
	 * used by refrshRenderer
	 */
	private final List<double[]> sortedPoints = new ArrayList<>();
	/**
	 * Table model
	 */
	private final DefaultTableModel model;

	private final JButton addButton;
	private final JTextField fText, vText;
	private final JTable table;
	private final ChartPanel panel;
	private final JButton applyButton;
	private final JButton cancelButton;
	private final JButton saveButton;
	private final JButton loadButton;
	private double[] annotationData = null;
	/**
	 * Chart serie of the data points
	 */
	private XYSeries series;
	private XYSeriesCollection dataset;

	/**
	 * Remembers the points that point is being dragged
	 */
	private int dragIndex = -1;

	public SpecLineDialog(JFrame owner) {
		super(owner);
		setTitle(Lang.get(Lang.Str.DIALOG_SPECLINE_TITLE));
		setLayout(new MigLayout("insets 5", "", ""));

		// The chart has no title, axis labels, legend, tooltips or URLs. The axes are replaced
		// below.
		final JFreeChart chart = ChartFactory.createXYLineChart(null, null, null, null, PlotOrientation.VERTICAL, false, false, false);
		ConfigManager.colorizeChart(chart);
		panel = new ChartPanel(chart);
		panel.setDomainZoomable(false);
		panel.setRangeZoomable(false);

		final APLogAxis axis = new APLogAxis(Lang.get(Lang.Str.UNIT_HZ));
		axis.setMinorTickCount(10);
		axis.setMinorTickMarksVisible(true);
		axis.setBase(10.0);
		axis.setLowerMargin(0.02);
		axis.setUpperMargin(0.02);
		// The frequency axis spans 0.1 Hz to 60 MHz on a log scale. The level axis spans -200 to
		// 0.
		axis.setRange(new Range(0.1, 60e6));
		final NumberAxis axis2 = new NumberAxis(Lang.get(Lang.Str.UNIT_DBC) + "/" + Lang.get(Lang.Str.UNIT_HZ));
		axis2.setRange(new Range(-200.0, 0.0));
		chart.getXYPlot().setDomainAxis(axis);
		chart.getXYPlot().setRangeAxis(axis2);
		/*
		 * Create table and load data points frome ConfigManager
		 */
		model = new DefaultTableModel(0, 2);
		table = new JTable(model);
		table.setShowGrid(true);
		table.setDefaultRenderer(Object.class, new DoubleRenderer());

		// Points must be loaded and sorted before refreshTable fills the model from sortedPoints.
		importCurrentSpecLine();
		refreshTable();

		addButton = new GradientButton(Lang.get(Lang.Str.DIALOG_SPECLINE_BUTTON_ADD));
		fText = new JTextField();
		vText = new JTextField();
		applyButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_APPLY));
		cancelButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL));
		saveButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_SAVE));
		loadButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_LOAD));

		final JLabel label = new JLabel(Lang.get(Lang.Str.DIALOG_SPECLINE_EXPLAIN));
		label.setFont(label.getFont().deriveFont(9.0f));

		add(new JScrollPane(table), "grow, pushy, spany 2, w 200!");
		add(label, "wrap, h 10!");
		add(panel, "push, grow, spany 2, wrap");
		add(fText, "split 3, w 80!");
		add(vText, "w 80!");
		add(addButton, "wrap");
		add(saveButton, "spanx, split 4, pushx, right");
		add(loadButton, "gapright 40");
		add(applyButton, "");
		add(cancelButton, "");

		// Listeners are added after the first refreshTable, so filling the model initially does
		// not trigger the table listener.
		registerListeners();

		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	private void importCurrentSpecLine() {
		points.addAll(ConfigManager.specLineList);
		syncPointLists();
	}

	/**
	 * Synchronizes the list of unsorted data points with a sorted list.
	 */
	private void syncPointLists() {
		// sortedPoints is always rebuilt from points, so callers must change points first and then
		// call this before refreshTable.
		sortedPoints.clear();
		sortedPoints.addAll(points);
		// Orders by frequency only. Collections.sort is stable, so points with equal x keep their
		// insertion order.
		Collections.sort(sortedPoints, new Comparator<double[]>() {

			@Override
			public int compare(final double[] arg0, final double[] arg1) {
				if (arg0[0] < arg1[0]) {
					return -1;
				} else if (arg0[0] > arg1[0]) {
					return 1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * Refreshes the table contents and the spec line representation. Should be called whenever the data
	 * points changed and must always be run synchronized with swings event thread, as it is also trigerring events.
	 */
	public final void refreshTable() {
		final Double[][] data = new Double[sortedPoints.size()][2];

		for (int i = 0; i < sortedPoints.size(); i++) {
			data[i][0] = sortedPoints.get(i)[0];
			data[i][1] = sortedPoints.get(i)[1];
		}
		final String[] columnNames = { Lang.get(Lang.Str.DIALOG_SPECLINE_XLABEL), Lang.get(Lang.Str.DIALOG_SPECLINE_YLABEL) };

		model.setDataVector(data, columnNames);

		refreshAnnotation();
	}

	/**
	 * This refreshes the shaded area of the spec line. This method should be called whenever the data
	 * points of the spec line change.
	 */
	private void refreshAnnotation() {
		// Deferred to the event thread, so the annotation and the series are rebuilt after the
		// current event (for example a table model change) has finished.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// One point or none cannot form a polygon, so no shaded area is drawn.
				if (sortedPoints.size() <= 1) {
					annotationData = null;
				} else {
					// The polygon is the sorted points closed down to y = 0 at the first and last
					// frequency, so the shaded area lies between the line and the top of the range
					// axis. With 3 points the array holds 10 values: x0,0, x0,y0, x1,y1, x2,y2,
					// x2,0.
					annotationData = new double[2 * sortedPoints.size() + 4];

					annotationData[0] = sortedPoints.get(0)[0];
					annotationData[1] = 0.0;
					annotationData[annotationData.length - 2] = sortedPoints.get(sortedPoints.size() - 1)[0];
					annotationData[annotationData.length - 1] = 0.0;

					for (int i = 1; i <= sortedPoints.size(); i++) {
						annotationData[i * 2] = sortedPoints.get(i - 1)[0];
						annotationData[i * 2 + 1] = sortedPoints.get(i - 1)[1];
					}
				}
				refreshRenderer();
			}
		});
	}

	/**
	 * Replaces the renderer at it with a new instance. Needed to update annotations and rerender.
	 */
	private void refreshRenderer() {
		final XYItemRenderer renderer = new DefaultXYItemRenderer();

		if (annotationData != null) {
			renderer.addAnnotation(new XYPolygonAnnotation(annotationData, new BasicStroke(0.5f), Color.black, new Color(1.0f, 0.5f, 0.5f, 0.3f)));
		}
		panel.getChart().getXYPlot().setRenderer(renderer);

		// The series and the dataset are created once and then only cleared and refilled. The
		// renderer is replaced on every call so that the new annotation is shown.
		if (series == null) {
			series = new XYSeries("points");
			dataset = new XYSeriesCollection();
			dataset.addSeries(series);
			panel.getChart().getXYPlot().setDataset(dataset);
		}
		series.clear();
		for (final double[] d : sortedPoints) {
			series.add(d[0], d[1]);
		}
		renderer.setSeriesPaint(0, Color.BLUE);
		renderer.setSeriesStroke(0, null);
		// Each point is drawn as a 4 pixel circle centred on its value.
		renderer.setSeriesShape(0, new Ellipse2D.Double(-2, -2, 4, 4));
	}

	/**
	 * Helps to snap frequency (x-) points to interesting values. For example, if x is close to 1MHz it will be snapped
	 * to exactly 1MHz.
	 *
	 * @param x
	 *            x coordinate to examine.
	 * @return x or a snapped value.
	 */
	private double snapFreq(final double x) {
		// The candidates are the decades from 0.1 Hz to 10 MHz plus 20, 50 and 100 MHz, all given
		// as log10 values.
		final List<Double> freqs = new ArrayList<>();

		for (int i = -1; i < 8; i++) {
			freqs.add((double) i);
		}
		freqs.add(Math.log10(20e6));
		freqs.add(Math.log10(50e6));
		freqs.add(Math.log10(100e6));

		final double xl = Math.log10(x);
		// search nearest value.
		// TODO: this can be improved by a binary search
		for (final Double d : freqs) {
			// A point within 0.1 decade (about a factor of 1.26) snaps. For example 950 kHz has
			// log10 5.978, so it becomes 1 MHz. The first match in list order wins. For x <= 0 the
			// log is NaN or negative infinity, no test passes, and x is returned unchanged.
			if (Math.abs(xl - d) < 0.1) {
				return Math.pow(10.0, d);
			}
		}
		return x;
	}

	/**
	 * Close this dialog and apply to configuration, if @param apply is true.
	 *
	 * @param apply
	 *            if true the current configuration will be applied to ConfigManager.
	 */
	private void closeDialog(final boolean apply) {
		// sortedPoints is stored, so the configuration always receives the points in frequency
		// order.
		if (apply) {
			ConfigManager.specLineList.clear();
			ConfigManager.specLineList.addAll(sortedPoints);
			// The unit is always set to this value, whatever the unit was before.
			ConfigManager.specLineUnit = ISample.eUnit.dBV_p_Hz;
			ConfigManager.refreshSpecLine();
		}
		setVisible(false);
	}

	/**
	 * Finds the first data point, if any, that is within a radius of 10 pixels on the diagram.
	 *
	 * @param point
	 *            the position of the (virtual) cursor in screen pixels.
	 * @param plot
	 *            the current plot
	 * @param dataArea
	 *            the data area containing the actual points
	 * @return the array index of the point that was found or -1 if no point was found.
	 */
	private int findPoint(final Point2D point, final XYPlot plot, final Rectangle2D dataArea) {
		for (int i = 0; i < points.size(); i++) {
			final double[] p = points.get(i);
			final double x = plot.getDomainAxis().valueToJava2D(p[0], dataArea, plot.getDomainAxisEdge());
			final double y = plot.getRangeAxis().valueToJava2D(p[1], dataArea, plot.getRangeAxisEdge());

			// Compares squared pixel distances, so the bound of 100 is a 10 pixel radius. The
			// returned index refers to points, not to sortedPoints.
			if ((x - point.getX()) * (x - point.getX()) + (y - point.getY()) * (y - point.getY()) < 100) {
				return i;
			}
		}
		return -1;
	}

	private void registerListeners() {
		applyButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				closeDialog(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				closeDialog(false);
			}
		});
		loadButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				loadSpecLine();
			}
		});
		saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				saveSpecLine();
			}
		});
		panel.addMouseMotionListener(new MouseAdapter() {

			@Override
			public void mouseDragged(final MouseEvent e) {
				// The first drag event only picks up a point under the cursor. Later events move
				// that point until the mouse is released.
				if (dragIndex > -1 && dragIndex < points.size()) {
					final double[] p = points.get(dragIndex);
					final Point2D point = e.getPoint();
					final Rectangle2D dataArea = panel.getScreenDataArea();
					final XYPlot plot = (XYPlot) panel.getChart().getPlot();
					double x, y;
					x = plot.getDomainAxis().java2DToValue(point.getX(), dataArea, plot.getDomainAxisEdge());
					y = plot.getRangeAxis().java2DToValue(point.getY(), dataArea, plot.getRangeAxisEdge());
					// The remainder keeps the sign of y, so the level is truncated toward zero in
					// 0.1 steps, for example -123.47 becomes -123.4.
					y = y - (y % 0.1);
					// The frequency is cut to 0.01 Hz, and above 1 Hz to whole Hz, for example
					// 1234.567 becomes 1234.
					x = x - (x % 0.01);
					if (x > 1.0) {
						x -= x % 1.0;
					}

					final double f = snapFreq(x);

					// The snapped frequency is used only if it lies within 30 pixels of the
					// cursor, so snapping cannot pull the point far on screen.
					if (Math.abs(point.getX() - plot.getDomainAxis().valueToJava2D(f, dataArea, plot.getDomainAxisEdge())) < 30.0) {
						x = f;
					}
					// The array is changed in place, so the same array in points and in
					// sortedPoints moves together.
					p[0] = x;
					p[1] = y;
					// The table listener rebuilds points in the row order of sortedPoints, so
					// dragIndex follows the dragged point to its row there.
					dragIndex = sortedPoints.indexOf(p);
					refreshTable();
				} else {
					dragIndex = findPoint(e.getPoint(), (XYPlot) panel.getChart().getPlot(), panel.getScreenDataArea());
				}
				super.mouseDragged(e);
			}
		});
		panel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(final MouseEvent e) {
				dragIndex = -1;
				super.mouseReleased(e);
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// A Ctrl-click deletes the point under the cursor. A plain click adds a point only
				// where no point is hit.
				final boolean delete = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
				final int index = findPoint(e.getPoint(), (XYPlot) panel.getChart().getPlot(), panel.getScreenDataArea());

				if (delete) {
					if (index > -1) {
						points.remove(index);
					}
					syncPointLists();
				} else if (index == -1) {
					final Point2D point = e.getPoint();
					final Rectangle2D dataArea = panel.getScreenDataArea();
					final XYPlot plot = (XYPlot) panel.getChart().getPlot();

					double x, y;
					x = plot.getDomainAxis().java2DToValue(point.getX(), dataArea, plot.getDomainAxisEdge());
					y = plot.getRangeAxis().java2DToValue(point.getY(), dataArea, plot.getRangeAxisEdge());
					// Same rounding and snapping as when dragging, so clicked and dragged points
					// land on the same grid.
					y = y - (y % 0.1);
					x = x - (x % 0.01);
					if (x > 1.0) {
						x -= x % 1.0;
					}

					final double f = snapFreq(x);

					if (Math.abs(point.getX() - plot.getDomainAxis().valueToJava2D(f, dataArea, plot.getDomainAxisEdge())) < 30.0) {
						x = f;
					}

					points.add(new double[] { x, y });
					syncPointLists();
				}
				// Clears any drag left from a press that did not pick a point.
				dragIndex = -1;
				refreshTable();
			}
		});
		table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					final int[] rows = table.getSelectedRows();
					// Rows are removed from the last to the first, so each removal does not shift
					// the indices still to be removed.
					for (int i = rows.length - 1; i >= 0; i--) {
						points.remove(rows[i]);
					}
					syncPointLists();
					refreshTable();
				}
			}
		});
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent arg0) {
				try {
					final double x = Double.parseDouble(fText.getText());
					final double y = Double.parseDouble(vText.getText());

					points.add(new double[] { x, y });
					syncPointLists();
					refreshTable();
				} catch (final NumberFormatException e) {
				}
			}
		});
		model.addTableModelListener(new TableModelListener() {
			// Set while the listener rebuilds the points. refreshTable calls setDataVector, which
			// fires this listener again, and the flag stops that nested call from recursing.
			boolean updating = false;

			@Override
			public void tableChanged(final TableModelEvent e) {
				if (updating) {
					return;
				}
				updating = true;
				final int count = model.getRowCount();

				// The table is the source here: every row that parses becomes a point again. A row
				// that fails to parse is logged and dropped.
				points.clear();

				for (int i = 0; i < count; i++) {
					try {
						final Object xObj = model.getValueAt(i, 0);
						final Object yObj = model.getValueAt(i, 1);
						double x, y;

						if (xObj instanceof String) {
							x = Double.parseDouble((String) model.getValueAt(i, 0));
						} else {
							x = (Double) model.getValueAt(i, 0);
						}

						if (yObj instanceof String) {
							y = Double.parseDouble((String) model.getValueAt(i, 1));
						} else {
							y = (Double) model.getValueAt(i, 1);
						}
						points.add(new double[] { x, y });
					} catch (final Exception exc) {
						Log.exception(exc);
					}
				}
				syncPointLists();
				refreshTable();
				updating = false;
			}
		});
	}

	protected void loadSpecLine() {
		final JFileChooser fc = new JFileChooser();
		final FileFilter f0 = new FilesystemFilter(".csv", Lang.get(Lang.Str.FILTER_LIST_CSV) + " (*.csv)");
		fc.setFileFilter(f0);
		if (fc.showOpenDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final File file = fc.getSelectedFile();
		String contents = "";

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// Runs of CR and LF are collapsed to a single newline, so blank lines and Windows line
			// endings produce no empty entries between lines. An empty file or a leading newline
			// still gives one empty entry, which the loop below skips.
			contents = IOUtils.toString(in).replaceAll("[\\r\\n]+", "\n");
		} catch (final IOException e) {
			return;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
				return;
			}
		}
		final String[] lines = contents.split("[\\r\\n]");

		// Points are cleared only after the file has been read, so a failed read leaves the
		// current line unchanged.
		points.clear();
		for (final String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			final String[] strings = line.split(",");

			// Each line is read as "frequency,level". Only the first two comma separated fields
			// are used. A line that fails to parse, such as a header, is logged and dropped.
			try {
				points.add(new double[] { Double.parseDouble(strings[0]), Double.parseDouble(strings[1]) });
			} catch (final Exception exc) {
				Log.exception(exc);
			}
		}
		syncPointLists();
		refreshTable();
	}

	protected void saveSpecLine() {
		final JFileChooser fc = new JFileChooser();
		final FileFilter f0 = new FilesystemFilter(".csv", Lang.get(Lang.Str.FILTER_LIST_CSV) + " (*.csv)");
		fc.setFileFilter(f0);
		if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		// ".csv" is appended when missing, so the saved name matches the filter used by load.
		if (!f.getAbsolutePath().endsWith(".csv")) {
			f = new File(f.getAbsolutePath() + ".csv");
		}
		try {
			if (f.exists() == false) {
				if (f.getParentFile().exists() == false) {
					f.getParentFile().mkdirs();
				}
				f.createNewFile();
			}
		} catch (final IOException e1) {
			return;
		}

		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			for (final double[] x : sortedPoints) {
				// One "frequency,level" line is written per point, in frequency order, in the form
				// that loadSpecLine reads.
				out.write(String.format(Locale.ROOT, "%f,%f\n", x[0], x[1]));
			}
		} catch (final FileNotFoundException e) {
			return;
		} catch (final IOException e) {
			return;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
