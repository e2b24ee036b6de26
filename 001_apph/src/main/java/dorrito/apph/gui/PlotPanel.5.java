package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.export.CsvSaver;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.export.ReportSaver;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.dialog.ChooseDialog;
import dorrito.apph.gui.dialog.EditPlotDatasetDialog;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.cm.device.APDevice;

import com.keypoint.PngEncoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.xy.XYSeries;

@SuppressWarnings("serial")
public class PlotPanel extends JPanel {

    /**
     * Master instance
     */
    private Tab parent = null;

    /**
     * All data are from traces
     */
    private List<PlotDataset2> traceDataset;

    /**
     * All data are imported / loaded from file
     */
    private List<PlotDataset2> plotDataset;

    /**
     * Markers shown in the chart
     */
    private ArrayList<Marker> markers;

    /**
     * Main chart and time chart
     */
    private JFreeChart chart, timeChart;

    /**
     * The allan variance dataset
     */
    private XYSeries allanSeries;
    private JPanel plotConfigPanel;
    private JTextArea statisticsTextArea;
    private MarkerChartPanel allanChartPanel;
    private ValueAxis allanYAxis;
    private JTable plotDataTable;
    private JLabel traceListWarningLabel;

    /**
     * The Allan markers start at 12e3 and 20e6. They are moved to reciprocal values whenever
     * updateWindowMarker runs.
     */
    private final Marker3 leftAllanMarker = new Marker3(12e3, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1));
    private final Marker3 rightAllanMarker = new Marker3(20e6, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1));
    // some range to show
    private final Marker3 windowAllanMarker = new Marker3(1e6, 0, new Color(0.7f, 0.7f, 1.0f, 0.2f), Marker3.Orientation.VERTICAL, new Color(0.7f, 0.7f, 1.0f, 0.0f), 1e6, new BasicStroke(1));
    private void updateWindowMarker(Marker3 m, Marker3 left, Marker3 right) {
        // Mirrors the main-chart window between left and right into the Allan chart, where x is
        // the reciprocal of the main x. Both marker x values must be non-zero, otherwise the
        // reciprocals are infinite.
        double leftX = left.getX(),
                rightX = right.getX();
        // The window marker sits at the midpoint and spans half the width on each side. For
        // example, with left 12e3 and right 20e6 the centre is 10.006e6 and the range is 9.994e6.
        m.setX((leftX + rightX) / 2, false).setRange(true, (rightX - leftX) / 2, Marker3.Orientation.HORIZONTAL, m.getRangeColor());
        // update allan window marker
        double allanLeft = 1.0 / rightX, allanRight = 1.0 / leftX;
        // The midpoint of the reciprocals is not the reciprocal of the main-chart midpoint, so the
        // Allan window is computed separately from the inverted ends.
        double allanAverage = (allanLeft + allanRight)/2.0;
        double allanRange = (allanRight - allanLeft)/2.0;
        // The comparison is against the main-chart x while the new value is the inverted one. Any
        // pair that differs is therefore overwritten with its reciprocal.
        if (leftAllanMarker.getX() != leftX) {
            leftAllanMarker.setX(allanLeft);
        }
        if (rightAllanMarker.getX() != rightX) {
            rightAllanMarker.setX(allanRight);
        }
        windowAllanMarker.setX(allanAverage, false).setRange(true, allanRange, Marker3.Orientation.HORIZONTAL, windowAllanMarker.getRangeColor());
    }
    /**
     * Writes the Allan series as CSV with a header block, using a delimiter the user picks.
     * Returns without writing rows if the user cancels the file or the delimiter choice, or if the
     * series is empty.
     */
    protected void userSaveAllanVarianceCSV() {
        // user save file
        File f = FileManager.userSaveFile(FileManager.FileExtension.CSV);
        if (f == null) {
            return;
        }
        FileWriter write = null;
        try {
            // create some CSV
            write = new FileWriter(f);

            XYSeries s = allanSeries;

            if (s.isEmpty()) {
                return;
            }

            int AmountOfRow = s.getItemCount();

            String[] del = new String[] {",", ";", "\t"};
            String[] del2 = new String[] {
                "," + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL1),
                ";" + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL2),
                "\\t" + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL3)};

            ChooseDialog c = new ChooseDialog(Gui.gui,
                    Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_TITLE),
                    del,
                    del2);

            int chooseDel = c.showChooseDialog();
            // The dialog results 0 and -1 both mean no delimiter was chosen.
            if (chooseDel == 0 || chooseDel == -1) {
                return;
            }
            String chooseDelS = c.getSelectedItem();

            write.append(""
                    + "# " + OEMManager.getMeasurementTitle() + ": Allan variance\n"
                    + "# title 'Allan variance'\n"
                    + "# n " + AmountOfRow + "\n"
                    + "# xUnit s\n"
                    + "# yUnit \n" +
                    "# Format: \n" +
                    "# x[0]" + chooseDelS + "y[0]\n" +
                    "# x[1]" + chooseDelS + "y[1]\n" +
                    "# ...\n" +
                    "# x[n]" + chooseDelS + "y[n]\n\n");

            for (int xx = 0; xx < AmountOfRow; xx++) {
                // The y values are divided by the axis factor so the file holds unscaled values.
                // allanYAxis must be an APPHSmallLogAxis, otherwise the cast throws and the
                // writing stops partway.
                write.append(String.format("%.20f%s%.20f\n",
                        s.getDataItem(xx).getXValue(),
                        chooseDelS,
                        s.getDataItem(xx).getYValue() / ((APPHSmallLogAxis) allanYAxis).getFactor()));
            }
            write.flush();
            write.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (write != null) {
                    write.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Adjusts the two-element window in place so that 0.01 <= range[0] < range[1] <= 1e9. The
     * array must hold at least two values.
     */
    public static void checkJitterRange(double[] range) {
        // some checks on the window to ensure it is a suitable range
        if (range[0] >= range[1]) {
            range[0] = 0.1 * range[1];
        }
        if (range[0] < 0.01) {
            range[0] = 0.01;
        }
        if (range[1] > 1e9) {
            range[1] = 1e9;
        }
        // This second check covers the clamps above producing an empty window. For example, [2e9,
        // 3e9] clamps range[1] to 1e9 and then to 1e10 here, because range[0] stays at 2e9, so the
        // 1e9 upper limit can be exceeded.
        if (range[0] >= range[1]) {
            range[1] = 10 * range[0];
        }

    }

    private JTextArea getStatisticsTextArea() {
        if (statisticsTextArea == null) {
            statisticsTextArea = new JTextArea();

            statisticsTextArea.setOpaque(false);
            statisticsTextArea.setText("");
            statisticsTextArea.setEditable(false);
            statisticsTextArea.setMargin(new Insets(0, 20, 0, 20));

            Font f = new Font(null, Font.PLAIN, 12);
            statisticsTextArea.setFont(f);
        }

        return statisticsTextArea;
    }

    public void userPlotConfigDialog() {
        getChartPanel().showUserConfigurationDialog();
    }

    private JLabel getTraceListWarningLabel() {
        if (traceListWarningLabel == null) {
            ImageIcon ii = new ImageIcon(
                    "resources/images/icons/warning.png", "");
            traceListWarningLabel = new JLabel(ii);
            traceListWarningLabel.setVisible(false);
            traceListWarningLabel.setToolTipText(String.format(
                    "<html>%s</html>", Lang
                            .get(Lang.Str.PLOT_TRACELIST_WARNING)));
        }
        return traceListWarningLabel;
    }

    /**
     * Built once, on first call. The listeners below are attached only at that time, so calling
     * this again does not add duplicate handlers.
     */
    public JPanel getPlotConfigurationPanel() {
        if (plotConfigPanel == null) {
            plotConfigPanel = new JPanel();
            plotConfigPanel.setLayout(new MigLayout(String.format(
                    "insets %d, gap %d! %d!, hidemode 1", 5, 5, 0), "", ""));
            TitledBorder titledBorder = BorderFactory
                    .createTitledBorder(null, Lang
                            .get(Lang.Str.TRACELIST_BORDER_TITLE),
                            TitledBorder.LEFT, TitledBorder.TOP, new Font(
                            "null", Font.BOLD, 12), Color.BLUE);
            plotConfigPanel.setBorder(titledBorder);
            plotConfigPanel.add(new JLabel(Lang.get(Lang.Str.TRACELIST_TITLE)),
                    "split 2");
            plotConfigPanel.add(getTraceListWarningLabel(), "h 20!, wrap");
            JScrollPane scrollPane = new JScrollPane(getPlotDataTable());
            plotConfigPanel.add(scrollPane, "spanx 2, w 650!, grow, pushy, wrap");
            JPanel p = new JPanel(new GridLayout(1, 0));
            // The button order is fixed: 0 and 1 move, 2 edits, 3 clears the selection, 4 deletes,
            // 5 imports from a trace, 6 exports. These indices must match getPlotListButtonArray.
            for (int i = 0; i < getPlotListButtonArray().length; i++) {
                p.add(getPlotListButtonArray()[i]);
            }
            plotConfigPanel.add(p,
                    String.format("spanx 2, h %d!, growx", 25));

            // show the selected markers on the chart
            getMarkerList().addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
                }
            });
            getMarkerList().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        deleteSelectedMarker();
                    }
                }
            });

            getPlotListButtonArray()[0].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveSeries(true);
                }
            });
            getPlotListButtonArray()[1].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveSeries(false);
                }
            });
            getPlotListButtonArray()[2].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    editSeries();
                }
            });
            getPlotListButtonArray()[3].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clearSelection();
                }
            });
            getPlotListButtonArray()[4].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelected();
                }
            });
            getPlotListButtonArray()[5].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    importDataFromTrace();
                }
            });
            getPlotListButtonArray()[6].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exportSelectedPlots();
                }
            });
        }
        return plotConfigPanel;
    }

    /**
     * Opens the configuration panel
     */
    public void showPlotConfigDialog() {
        parent.p.userPlotConfig();
    }

    protected void editSeries() {
        // Only one edit dialog may exist at a time.
        if (EditPlotDatasetDialog.alreadyCreated) {
            return;
        }
        EditPlotDatasetDialog epd = new EditPlotDatasetDialog(Gui.frame, plotDataTable, plotDataset, traceDataset);
        epd.showEditDialog(this);
    }

    protected void clearSelection() {
        getPlotDataTable().clearSelection();
        updatePlotSelection();
    }

    /**
     * Saves the plot(s) in a file where the user can choose.
     */
    public void userSavePlotToFile() {
        PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.NONE;
        // With no loaded datasets the export uses measurement type NONE.
        if (plotDataset.size() > 0) {
            type = plotDataset.get(0).getMeasurementType();
        }
        ExportManager.userSaveDatasetExtendedFC(getChartPanel(), true, chart.getTitle().getText(), type);
    }

    /**
     * Saves the plot(s) as image.
     */
    public void userSavePlotToImage() {
        ExportManager.userSavePlotAsImage(getChartPanel());
    }

    /**
     * Saves only the currently selected dataset. That dataset must not be null, because its
     * measurement type is read.
     */
    public void autoSavePlots_csv(final File file, String del) throws IOException {
        List<PlotDataset2> list = new ArrayList<>();
        PlotDataset2 d = getSelectedDataset();
        list.add(d);
        CsvSaver.savePlotToFile_csv(file, list, true, del, "Measurement", d.getMeasurementType());
    }

    /**
     * Saves the spurs of the dataset selected for export as CSV file
     */
    public void autoSaveSpurs_csv(File file) throws IOException {
        PlotDataset2 d = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDataset();
        if (d != null) {
            CsvSaver.saveSpursToFile_csv(file, d.getName(), d.getSpurList());
        }
    }

    /**
     * Saves a pdf-report with some information about the measurements and
     * overall.
     *
     * @param cmd the measurement type of the report
     * @param current_tab the current tab
     */
    public void userSaveReport(final APDevice.MeasurementType cmd, Tab current_tab) {
        // check if there is some PlotDataSet
        PlotDataset2 d = getSelectedDataset();
        // A report needs a dataset that is both present and marked selected.
        if (d == null || !d.isSelected()) {
            JOptionPane.showMessageDialog(getPlotDataTable(),
                Lang.get(Lang.Str.DIALOG_REPORT_SELECTION),
                Lang.get(Lang.Str.DIALOG_REPORT_SELECTION_TITLE),
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        File f = FileManager.userSaveFile(FileManager.FileExtension.PDF);
        if (f == null) {
            return;
        }

        ReportSaver user_saver = new ReportSaver();
        user_saver.userSaveReportPDF(f, cmd, this);
        FileManagerPrevious.saveLastReport(f);
    }

    /**
     * Renders the Allan chart to a PNG, adding the .png extension if missing. Returns the file
     * name, or null if the file cannot be created.
     */
    public String saveAllanForReport(File file, final int width, final int height) {
        String fileS = file.getPath();
        String fileName = file.getName();
        if (!fileS.endsWith(".png")) {
            fileS += ".png";
            fileName += ".png";
        }
        // create file
        final File saveToFile = new File(fileS);
        // configuration
        final Config config = ConfigManager.getConfig();

        boolean oldSettingSpur = config.getMainPlotConfiguration().wDUT.vis;
        boolean oldSettingFC = config.getMainPlotConfiguration().wLeg.vis;
        boolean oldSettingChar = config.getMainPlotConfiguration().wMark.vis;
        boolean oldSettingPlot = config.getMainPlotConfiguration().wStat.vis;
        boolean oldSettingFC2 = config.getMainPlotConfiguration().wSpur.vis;

        // The plot visibility settings are switched for the export and restored afterwards. If the
        // file-creation step returns early, the changed settings are not restored.
        config.getMainPlotConfiguration().wDUT.vis = false;
        config.getMainPlotConfiguration().wLeg.vis = true;
        config.getMainPlotConfiguration().wMark.vis = true;
        config.getMainPlotConfiguration().wStat.vis = false;
        config.getMainPlotConfiguration().wSpur.vis = false;

        refreshShows();

        try {
            if (!saveToFile.exists()) {
                File dataDir = saveToFile.getParentFile();

                if (dataDir != null && !dataDir.exists()) {
                    dataDir.mkdirs();
                }

                saveToFile.createNewFile();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        }

        try {
            // Rendering runs on the event dispatch thread and this call blocks until it finishes.
            // Calling this method from that thread would throw.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(saveToFile));
                        PngEncoder pngEncoder = new PngEncoder(getHighResChartImage(getAllanChartPanel(), width, height, 300), false, PngEncoder.FILTER_NONE, 9);
                        pngEncoder.setDpi(300, 300);
                        byte[] result = pngEncoder.pngEncode();
                        os.write(result);
                        os.close();
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        config.getMainPlotConfiguration().wDUT.vis = oldSettingSpur;
        config.getMainPlotConfiguration().wLeg.vis = oldSettingFC;
        config.getMainPlotConfiguration().wMark.vis = oldSettingChar;
        config.getMainPlotConfiguration().wStat.vis = oldSettingPlot;
        config.getMainPlotConfiguration().wSpur.vis = oldSettingFC2;

        refreshShows();

        return fileName;
    }

    public MarkerChartPanel getAllanChartPanel() {
        return allanChartPanel;
    }

    private BufferedImage getHighResChartImage(ChartPanel chartPanel, int width, int height, int dpi) {
        // This is integer division. With a screen resolution of 96 and dpi 300 the factor is 3,
        // not 3.125. At a resolution above 300 the factor becomes 0 and image creation fails.
        double scaleFactor = dpi / Toolkit.getDefaultToolkit().getScreenResolution();
        BufferedImage image = new BufferedImage((int) (width * scaleFactor), (int) (height * scaleFactor), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = image.createGraphics();
        AffineTransform transform = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
        g.transform(transform);

        // The chart is drawn on an opaque white background for the export, and its own background
        // is restored afterwards.
        Paint background = chartPanel.getChart().getBackgroundPaint(); //store current transparent background
        chartPanel.getChart().setBackgroundPaint(new Color(1f, 1f, 1f, 1f));
        chartPanel.getChart().draw(g, new Rectangle2D.Double(0, 0, width, height), null);
        chartPanel.getChart().setBackgroundPaint(background); //restore transparent background

        g.dispose();

        return image;
    }

    /**
     * Saves the plotPanel with size width and height to file
     */
    public String savePlotForReport(File file, final int width, final int height) {
        String fileS = file.getPath();
        String fileName = file.getName();
        if (!fileS.endsWith(".png")) {
            fileS += ".png";
            fileName += ".png";
        }
        // create file
        File saveToFile = new File(fileS);
        final Dimension size = new Dimension(width, height);

        // configuration
        final Config config = ConfigManager.getConfig();

        boolean oldSettingSpur = config.getMainPlotConfiguration().wDUT.vis;
        boolean oldSettingFC = config.getMainPlotConfiguration().wLeg.vis;
        boolean oldSettingChar = config.getMainPlotConfiguration().wMark.vis;
        boolean oldSettingPlot = config.getMainPlotConfiguration().wStat.vis;
        boolean oldSettingFC2 = config.getMainPlotConfiguration().wSpur.vis;

        config.getMainPlotConfiguration().wDUT.vis = true;
        config.getMainPlotConfiguration().wLeg.vis = false;
        // Markers are shown only when at least one exists.
        config.getMainPlotConfiguration().wMark.vis = !markers.isEmpty();
        config.getMainPlotConfiguration().wStat.vis = false;
        config.getMainPlotConfiguration().wSpur.vis = false;

        refreshShows();

        try {
            if (!saveToFile.exists()) {
                File dataDir = saveToFile.getParentFile();

                if (dataDir != null && !dataDir.exists()) {
                    dataDir.mkdirs();
                }

                saveToFile.createNewFile();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        }
        // hide all other visible series
        PlotDataset2 curr = getSelectedDataset();

        List<PlotDataset2> notSelectedSeries = new ArrayList<>();
        synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
            for (PlotDataset2 d : plotDataset) {
                // A dataset must be selected, because curr is dereferenced here. The hidden series
                // are recorded so that exactly those are made visible again.
                if (d.isVisible() && !curr.equals(d)) {
                    notSelectedSeries.add(d);
                    d.setVisible(false);
                }
            }
            for (PlotDataset2 d : traceDataset) {
                if (d.isVisible() && !curr.equals(d)) {
                    notSelectedSeries.add(d);
                    d.setVisible(false);
                }
            }
        }
        updatePlotsForSaving();

        // Create Image
        final BufferedImage image = (BufferedImage) this.createImage(
                size.width + 2, size.height + 2);
        try {

            // draw the chart on the EDT
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    Graphics g = image.getGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, size.width + 2, size.height + 2);
                    PageFormat pf = new PageFormat() {
                        @Override
                        public double getImageableX() {
                            return 1;
                        }

                        @Override
                        public double getImageableY() {
                            return 1;
                        }

                        @Override
                        public double getImageableWidth() {
                            return size.width;
                        }

                        @Override
                        public double getImageableHeight() {
                            return size.height;
                        }

                    };

                    // Prints with a scale of 0.8 into the custom page area.
                    getChartPanel().print(g, pf, 0, 0.8);
                    ThreadManager.sleepMs(100);
                    g.dispose();
                }
            });

        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            ImageIO.write(image, "png", saveToFile);
        } catch (IOException exc) {
        }

        // Pauses before the visibility settings and series are restored.
        ThreadManager.sleepMs(1000);

        config.getMainPlotConfiguration().wDUT.vis = oldSettingSpur;
        config.getMainPlotConfiguration().wLeg.vis = oldSettingFC;
        config.getMainPlotConfiguration().wMark.vis = oldSettingChar;
        config.getMainPlotConfiguration().wStat.vis = oldSettingPlot;
        config.getMainPlotConfiguration().wSpur.vis = oldSettingFC2;

        synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
            for (PlotDataset2 d : notSelectedSeries) {
                d.setVisible(true);
            }
        }
        // The plots are refreshed with every series visible again before the show settings are
        // reapplied.
        updatePlotsForSaving();

        refreshShows();
        return fileName;
    }

    /**
     * Refreshes the plot and renderer on the event dispatch thread and waits for them to finish,
     * so the image drawn next reflects the change. Calling this from that thread would throw.
     */
    private void updatePlotsForSaving() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    refreshPlot();
                    refreshRenderer();
                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the time plot to file and returns the file name.
     *
     * @param f The given file. If not ends with .png, .png is added
     */
    public String saveTimePlotToFile_png(File f) {
        // if not end with .png add .png
        if (!f.getPath().endsWith(".png")) {
            // Adds the .png extension when it is missing.
            f = new File(f.getPath() + ".png");
        }
        // check if file could be created
        if (!Helper.createFile(f, Helper.FileCreation.BACKUP, false)) {
            return null;
        }
        try {
            // The saved image uses the time panel's current on-screen size.
            ChartUtilities.saveChartAsPNG(f, timeChart, getTimePanel()
                    .getSize().width, getTimePanel().getSize().height);
        } catch (IOException e) {
            Log.exception(e);
        }

        return f.getName();
    }

}
