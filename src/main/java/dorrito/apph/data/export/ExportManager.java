/*
 * Routes plot-save requests to a writer chosen by the chosen file name's ending: MAT, CSV, XLS,
 * PNG or XML. It also provides a binary .apph writer and converters that turn raw series into
 * PlotDataset2 objects. The userSave methods get a file from Helper; saveDataset then filters the
 * datasets by measurement type, calls the matching writer, and logs whether the file was saved.
 * Exceptions from the writers are logged there rather than passed on. The convertList overloads
 * share one scheme: each point is mapped through a linear offset/scale norm, and the series is
 * wrapped with default measurement info and plot setup.
 */
package dorrito.apph.data.export;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.security.Log;
import dorrito.apph.security.OSUtil;
import dorrito.apph.threadmanager.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import jxl.write.WriteException;

import org.apache.commons.io.FileUtils;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class ExportManager {

    /**
     * Written as the first int of every .apph stream, ahead of the dataset count.
     */
    public static final int ACCEPTABLE_APPH_FORMAT_VERSION = 50;
    
    public static void userSaveDataset(Object content, Dataset.DatasetList dsList, boolean allTracesHaveX, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType){
        // A null file means the user cancelled the dialog; saveDataset returns at once in that
        // case.
        File file = Helper.getPlotSaveFile(new FileManager.FileExtension[]{FileManager.FileExtension.XML, FileManager.FileExtension.MAT, FileManager.FileExtension.CSV, FileManager.FileExtension.XLS});
        saveDataset(content, file, dsList, allTracesHaveX, deviceInfo, measurementType);
    }
    
    public static void userSaveDatasetExtendedFC(Object content, boolean allTracesHaveX, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType){
        File file = Helper.getPlotSaveFileExtendedFC(new FileManager.FileExtension[]{FileManager.FileExtension.XML, FileManager.FileExtension.MAT, FileManager.FileExtension.CSV, FileManager.FileExtension.XLS});
        // The datasets come from the export selection of the currently selected tab, not from a
        // caller-supplied list.
        List<PlotDataset2> datasets = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDatasets();
        Dataset.DatasetList dsList = new Dataset.DatasetList(datasets);
        saveDataset(content, file, dsList, allTracesHaveX, deviceInfo, measurementType);
    }
    
    private static void saveDataset(Object content, File file, Dataset.DatasetList dsList, boolean allTracesHaveX, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType){
        // canceled?
        if(file==null)
            return;
        // get path
        String filename = file.getAbsolutePath();
        // save data
        List<PlotDataset2> datasets = null;
        boolean saveOK = false;
        // Only datasets of the given measurement type reach the MAT, CSV and XLS writers. The XML
        // branch writes the whole dsList instead.
        datasets = dsList.getPlotDatasetByType(measurementType);
        // write to file
        try{
            // The endings are checked in this order and without a dot, so a name like "datamat"
            // also selects the MAT writer. A name that matches no ending leaves saveOK false.
            if(filename.endsWith("mat")){
                saveOK = saveAsMAT(file, datasets, deviceInfo, measurementType);
            }else if(filename.endsWith("csv")){
                // for plot panel datasets
                saveOK = CsvSaver.savePlotToFile_csv(file, datasets, allTracesHaveX, ";", deviceInfo, measurementType);
            }else if(filename.endsWith("xls")){
                // CSV is written with a fixed ";" delimiter, so CsvSaver never shows its delimiter
                // dialog on this path.
                saveOK = savePlotToFile_xls(file, datasets, deviceInfo, measurementType);
            }else if(filename.endsWith("png")){
                // content: APChartPanel2
                if(content instanceof APChartPanel2)
                    ((APChartPanel2)content).saveAsPNG(file);
                // content: any other panel of javax.swing.JPanel
                else if(content instanceof JPanel)
                    Helper.savePanelScreenshot_png(file, (JPanel)content);
            }else if(filename.endsWith("xml")){
                // for plot panel datasets
                saveOK = XmlSaver.saveDatasetToFile_xml(file, ConfigManager.getConfig(), dsList);
            }
            if(saveOK)
                filename = file.getAbsolutePath();
        }catch(Exception e){
            // When any writer throws, saveOK keeps its last value, false unless already set, so
            // the status below reports "File not saved".
            Log.exception(e);
        }
        // print status
        if(saveOK){
            // The logged path is the one the user chose. Writers that append an extension write to
            // that extended name instead.
            Log.i("File saved to: %s", file.getAbsolutePath());
        }else{
            Log.e("File not saved");
        }
    }

    public static void userSavePlotAsImage(Object ap){
        // Only PNG is offered; a null file means the dialog was cancelled.
        File file = Helper.getPlotSaveFile(new FileManager.FileExtension[]{FileManager.FileExtension.PNG});
        if(file==null)
            return;
        String filename = file.getAbsolutePath();
        try{
            if(filename.endsWith("png")){
                // APChartPanel2 is tested first so that it uses its own saveAsPNG; any other
                // JPanel gets a screenshot. Other object types are ignored without a message.
                if(ap instanceof APChartPanel2)
                    ((APChartPanel2)ap).saveAsPNG(file);
                else if(ap instanceof JPanel)
                    Helper.savePanelScreenshot_png(file, (JPanel)ap);
            }
        }catch(Exception e){
            Log.exception(e);
        }
    }

    /**
     * save a list of datasets from one plot panel to a file
     * @param file            file to save
     * @param pds             list of datasets
     * @return flag whether successful or not
     */
    public static boolean savePlotToFile_apph(File file, List<PlotDataset2> pds) throws IOException {

        // add file extension
        if(!file.getPath().endsWith(".apph")){
            // The extension is appended before the null check, so "plot" becomes "plot.apph".
            file = new File(file.getPath() + ".apph");
        }
        
        // canceled?
        if(pds == null)
            return false;

        // The stream is first written to a fixed temp file under the configured temp path and only
        // copied to the target once complete. The path separator is chosen per operating system.
        File fileTmp = null;
        // write to file in config-designated location
        if(OSUtil.isWindows()){
            fileTmp = new File(ConfigManager.getTempPath() + "\\ApphExportTemp.apph");
        }else{
            fileTmp = new File(ConfigManager.getTempPath() + "/ApphExportTemp.apph");
        }
        // createNewFile returns false if the temp file already exists. That is harmless, because
        // the FileOutputStream below truncates it.
        fileTmp.createNewFile();
        
        // open stream
        ObjectOutputStream os = null;
        try {
            // Stream layout: an int format version, an int dataset count, then each dataset in
            // list order as written by PlotDataset2.writeToFile.
            os = new ObjectOutputStream(new FileOutputStream(fileTmp));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // write: format version
        os.writeInt(ACCEPTABLE_APPH_FORMAT_VERSION);
        
        // write: dataset count
        os.writeInt(pds.size());
        
        // write: dataset
        for(PlotDataset2 pd:pds)
            PlotDataset2.writeToFile(os, pd);
        
        // flush stream
        os.flush();
        // The stream must be closed before copyFile so that all buffered bytes are in the temp
        // file being copied.
        os.close();

        // Commons IO copyFile overwrites an existing target; the temp file is deleted only after
        // the copy succeeds.
        FileUtils.copyFile(fileTmp, file);
        fileTmp.delete();

        // finished
        return true;
        
    }

    /**
     * save a list of {@link PlotDataset2} to .xls file
     * 
     * @param file              file
     * @param datasets          list of {@link PlotDataset2}
     * @param deviceInfo        info of device
     * @param measurementType   measurement type
     * @return {@code true} if written, {@code false} if the list is {@code null} or writing fails
     * @throws IOException 
     */
    private static boolean savePlotToFile_xls(File file, List<PlotDataset2> datasets, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType) throws IOException {
        // add extension
        if(!file.getPath().endsWith(".xls")){
            // The extension is added first, so the workbook is written to "name.xls" even when the
            // user typed "name".
            file = new File(file.getPath() + ".xls");
        }
        // canceled?
        if(datasets == null)
            return false;
        // convert to array
        PlotDataset2[] pds = new PlotDataset2[datasets.size()];
        // ExcelSave.write takes an array; list order becomes sheet order.
        for(int i=0; i<datasets.size(); i++){
            pds[i] = datasets.get(i);
        }
        // use jxl library to generate Excel file
        ExcelSave w = new ExcelSave();
        w.setOutputFile(file.getAbsolutePath());
        // Write failures are printed and reported as false.
        try {
            // Creates one sheet per dataset, named by getName and filled with its full x/y data.
            w.write(pds);
        } catch (WriteException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // finished
        return true;
    }

    /**
     * save a list of {@link Dataset}s to .xml file
     * 
     * @param file          file
     * @param datasetList   list of {@link Dataset}
     * @return {@code true} if successful, {@code false} otherwise
     */
    public static boolean savePlotToFile_xml(File file, Dataset.DatasetList datasetList){
        // Reads the current configuration on every call. An IOException is printed and yields
        // false; other exceptions are not caught here.
        Config config = ConfigManager.getConfig();
        boolean savedOK = false;
        try {
            savedOK = XmlSaver.saveDatasetToFile_xml(file, config, datasetList);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return savedOK;
    }
    
    private static boolean saveAsMAT(File file, List<PlotDataset2> datasets, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType){
        
        // add extension
        if(!file.getPath().endsWith(".mat")){
            // Appends ".mat" when it is missing, so the failure message shows the real target
            // path.
            file = new File(file.getPath() + ".mat");
        }
        
        boolean saveOK = false;
        
        // The result is passed through unchanged; only a failure is logged here.
        saveOK = MatlabSaver.saveAsMat(file, datasets, deviceInfo, measurementType);
        
        if(!saveOK)
            Log.e("Saving file to %s failed.", file.getAbsolutePath());
        
        return saveOK;
        
    }

    public static List<PlotDataset2> convertList(XYSeriesCollection seriesCollection, String[] seriesNames, String xAxisLabel, String yAxisLabel, ISample.eUnit xAxisUnit, ISample.eUnit yAxisUnit, ISample.eScale xAxisScale, ISample.eScale yAxisScale, PlotDataset2.PlotMeasurementType pmt){
        // Converts every series in the collection with the identity norm {0,1,0,1}, so values stay
        // as they are, since x' = 0 + 1*x.
        return convertList(seriesCollection, seriesCollection.getSeriesCount(), new double[]{0d,1d,0d,1d}, seriesNames, xAxisLabel, yAxisLabel, xAxisUnit, yAxisUnit, xAxisScale, yAxisScale, pmt);
    }

    public static List<PlotDataset2> convertList(XYSeries series, double[] norm, String seriesNames0, String xAxisLabel, String yAxisLabel, ISample.eUnit xAxisUnit, ISample.eUnit yAxisUnit, ISample.eScale xAxisScale, ISample.eScale yAxisScale, PlotDataset2.PlotMeasurementType pmt){
        // A single series is wrapped in a one-element collection with one name, so the general
        // overload runs exactly once.
        return convertList(new XYSeriesCollection(series), 1, norm, new String[]{seriesNames0}, xAxisLabel, yAxisLabel, xAxisUnit, yAxisUnit, xAxisScale, yAxisScale, pmt);
    }
    /**
     * norm holds {xOffs, xScal, yOffs, yScal}, and every point becomes (xOffs + xScal*x, yOffs +
     * yScal*y). For example, with norm {10,2,0,1}, the point (3,5) becomes (16,5). seriesNames
     * must not be empty.
     */
    public static List<PlotDataset2> convertList(XYSeriesCollection seriesCollection, int seriesCount, double[] norm, String[] seriesNames, String xAxisLabel, String yAxisLabel, ISample.eUnit xAxisUnit, ISample.eUnit yAxisUnit, ISample.eScale xAxisScale, ISample.eScale yAxisScale, PlotDataset2.PlotMeasurementType pmt){
        List<PlotDataset2> pdList = new ArrayList<PlotDataset2>();
        int seriesNamesIndex = 0;
        // norm values
        double xOffs = norm[0];
        double xScal = norm[1];
        double yOffs = norm[2];
        double yScal = norm[3];
        // traverse datasets
        if(seriesCollection!=null){
            // A requested count larger than the collection is clamped; a null collection yields an
            // empty list.
            if(seriesCount>seriesCollection.getSeriesCount())
                seriesCount = seriesCollection.getSeriesCount();
            for(int i=0; i<seriesCount; i++){
                // get series name
                String seriesName = seriesNames[seriesNamesIndex];
                // The index stops at the last name, so extra series reuse it. For example, names
                // {"a","b"} for three series give a, b, b.
                if(seriesNamesIndex<seriesNames.length-1)
                    seriesNamesIndex++;
                // copy series with normalization applied to x and y values
                XYSeries series = seriesCollection.getSeries(i);
                // A new XYSeries sorts by x and allows duplicate x values, so a negative xScal
                // still yields ascending x.
                XYSeries dataSeries = new XYSeries(seriesName);
                for(int j=0; j<series.getItemCount(); j++){
                    // Points are added with notify false, and a single change event is fired after
                    // the loop.
                    dataSeries.add(xOffs + xScal * series.getDataItem(j).getXValue(), 
                                   yOffs + yScal * series.getDataItem(j).getYValue(), false);
                }
                dataSeries.fireSeriesChanged();
                // measurement info
                PlotDataset2.MeasurementInfo info = new PlotDataset2.MeasurementInfo(pmt, null, 0, 0, null, null, null, 0, null, null, null, null, null, false, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, null, "-", null, "-", null);
                // create axis description
                APAxes axes = new APAxes(xAxisLabel, yAxisLabel, xAxisUnit, yAxisUnit, xAxisScale, yAxisScale, null, null);
                // create plot setup
                PlotDataset2.PlotSetup plotSetup = new PlotDataset2.PlotSetup(seriesName, axes, null, false, false, 0, 0, false, false, false, 0);
                // add to array
                pdList.add(new PlotDataset2(null, dataSeries, null, info, plotSetup, null));
            }
        }
        // return list of plot datasets
        return pdList;
        
    }
    /**
     * data[0] holds the x values and data[1] the y values. The count comes from data[0].length, so
     * data[1] must be at least that long. The same norm mapping as above applies, and null data
     * yields an empty list.
     */
    public static List<PlotDataset2> convertList(double[][] data, double[] norm, String seriesNames0, String xAxisLabel, String yAxisLabel, ISample.eUnit xAxisUnit, ISample.eUnit yAxisUnit, ISample.eScale xAxisScale, ISample.eScale yAxisScale, PlotDataset2.PlotMeasurementType pmt){
        List<PlotDataset2> pdList = new ArrayList<PlotDataset2>();
        // norm values
        double xOffs = norm[0];
        double xScal = norm[1];
        double yOffs = norm[2];
        double yScal = norm[3];
        // traverse datasets
        if(data!=null){
            int seriesCount = 1;
            // get series name
            String seriesName = seriesNames0;
            // copy series with normalization applied to x and y values
            XYSeries dataSeries = new XYSeries(seriesName);
            // seriesCount is fixed at 1, so this loop runs once and builds exactly one series.
            for(int i=0; i<seriesCount; i++){
                for(int j=0; j<data[0].length; j++){
                    dataSeries.add(xOffs + xScal * data[0][j], 
                                   yOffs + yScal * data[1][j], false);
                }
            }
            // Fires the single change event that the non-notifying adds left out.
            dataSeries.fireSeriesChanged();
            // measurement info
            PlotDataset2.MeasurementInfo info = new PlotDataset2.MeasurementInfo(pmt, null, 0, 0, null, null, null, 0, null, null, null, null, null, false, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, null, "-", null, "-", null);
            // create axis description
            APAxes axes = new APAxes(xAxisLabel, yAxisLabel, xAxisUnit, yAxisUnit, xAxisScale, yAxisScale, null, null);
            // create plot setup
            PlotDataset2.PlotSetup plotSetup = new PlotDataset2.PlotSetup(seriesName, axes, null, false, false, 0, 0, false, false, false, 0);
            // add to array
            pdList.add(new PlotDataset2(null, dataSeries, null, info, plotSetup, null));
        }
        // return list of plot datasets
        return pdList;
        
    }

}
