package dorrito.apph.data.export;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.ChooseDialog;
import dorrito.apph.security.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Class for saving plots to .csv files
 */
public class CsvSaver {

    /***
     * save a plot to .csv file
     * 
     * @param file              file
     * @param datasets          list of {@link PlotDataset2}
     * @param allTracesHaveX    whether all traces have x axis
     * @param delimiter         delimiter to use for separating values, {@code null} to ask the user
     * @param deviceInfo        info of device
     * @param measurementType   measurement type
     * @return {@code true} if successful, {@code false} otherwise
     * @throws IOException 
     */
    public static boolean savePlotToFile_csv(File file, List<PlotDataset2> datasets, boolean allTracesHaveX, String delimiter, String deviceInfo, PlotDataset2.PlotMeasurementType measurementType) throws IOException {
        // canceled?
        if(datasets == null)
            return false;
        // check if we have data
        if(datasets.size()<=0){
            // An empty list is refused here because the header below reads measurement info from
            // the first dataset.
            return false;
        }
        // add extension
        if(!file.getPath().endsWith(".csv")){
            // The extension is appended, not replaced, so "plot.txt" becomes "plot.txt.csv".
            file = new File(file.getPath() + ".csv");
        }
        // get delimiter
        if(delimiter==null){
            // The two arrays are paired by index: the value at position k is written, the label at
            // position k is shown.
            String[] delimhChar = new String[]{";", ",", "\t", " "};
            String[] delimhStr  = new String[]{"; (Semicolon)", ", (Comma)", "\\t (Tab)", "  (Space)"};
            ChooseDialog dialog = new ChooseDialog(Gui.gui, "Choose delimiter", delimhChar, delimhStr);
            dialog.setSelected(ConfigManager.readLastDelimiter());
            // A return of 0 or -1 counts as cancel and nothing is written; no file is created.
            int ret = dialog.showChooseDialog();
            // canceled?
            if(ret==0 || ret==-1)
                return false;
            // read selected item
            delimiter = dialog.getSelectedItem();
            // save selected delimiter
            ConfigManager.writeLastDelimiter(delimiter);
        }
        // set header
        PlotDataset2.MeasurementInfo info = datasets.get(0).getMeasurementInfo();
        // The header takes device and serial from the first dataset only, even when the list holds
        // several traces.
        StringBuffer sb = new StringBuffer(String.format("#%s: %s\n", measurementType.getDesc(),deviceInfo));
        sb.append(String.format("#Device: %s (%s)\n", info.deviceDescription, info.deviceSerial));
        StringBuffer nstr = new StringBuffer("# traces: ");
        StringBuffer nlen = new StringBuffer("# size: ");
        StringBuffer nunx = new StringBuffer("# x-axis units: ");
        StringBuffer nuny = new StringBuffer("# y-axis units: ");
        // Each header line lists one entry per trace in list order, comma-separated regardless of
        // the chosen delimiter.
        for(int i=0; i<datasets.size(); i++){
            PlotDataset2 ds = datasets.get(i);
            String name = ds.getName();
            nstr.append(String.format("%s'%s'", i>0?",":"",name));
            nlen.append(String.format("%s%d",    i>0?",":"", ds.getDataSeries().getItemCount()));
            nunx.append(String.format("%s[%s]",  i>0?",":"", ds.getxUnit().getName()));
            nuny.append(String.format("%s[%s]",  i>0?",":"", ds.getyUnit().getName()));
        }
        sb.append(String.format("%s\n%s\n%s\n%s\n", nstr.toString(), nlen.toString(), nunx.toString(), nuny.toString()));
        // The sample format line uses commas as placeholders; they are swapped for the chosen
        // delimiter so the description matches the data rows.
        String placeholder = ",";
        if(allTracesHaveX)
            sb.append("# Format:\n#x1[0],x1[1],...,x1[n1]\n#y1[0],y1[1],...,y1[n1]\n#x2[0],x2[1],...,x2[n2]\n#y2[0],y2[1],...,y2[n2]\n#...\n".replaceAll(placeholder, delimiter));
        else
            sb.append("# Format:\n#x1[0],x1[1],...,x1[n1]\n#y1[0],y1[1],...,y1[n1]\n#y2[0],y2[1],...,y2[n2]\n#...\n".replaceAll(placeholder, delimiter));
        // print data
        for(int i=0; i<datasets.size(); i++){
            // Each trace becomes one row of x values and one row of y values; x is printed
            // fixed-point and y in exponent form.
            StringBuffer sbx = new StringBuffer();
            StringBuffer sby = new StringBuffer();
            PlotDataset2 ds = datasets.get(i);
            XYSeries xys = ds.getDataSeries();
            for(int j=0; j<xys.getItemCount(); j++){
                XYDataItem item = xys.getDataItem(j);
                sbx.append(String.format("%s%f", j>0?delimiter:"", item.getXValue()));
                sby.append(String.format("%s%e", j>0?delimiter:"", item.getYValue()));
            }
            // The first trace always writes its x row; later traces write only y, unless every
            // trace has its own x axis.
            if(allTracesHaveX || i==0)
                sb.append(String.format("%s\n%s\n", sbx.toString(), sby.toString()));
            else
                sb.append(String.format("%s\n", sby.toString()));
        }
        // write to file
        FileWriter fw = null;
        // The whole file is built in memory first, so a write failure never leaves a half-built
        // text in the buffer, though the file may be truncated.
        try{
            fw = new FileWriter(file);
            fw.write(sb.toString());
        }catch(Exception e){
            e.printStackTrace();
            Log.exception(e);
            return false;
        }finally{
            // The writer is closed even after a failed write; an exception from close is thrown to
            // the caller.
            if(fw!=null)
                fw.close();
        }
        // finished
        return true;
    }
    
    /**
     * save a list of Spur2 to .csv file
     * 
     * @param file              file
     * @param traceName         name of trace
     * @param spurs             list of Spur2
     * @return {@code true} if successful, {@code false} otherwise
     */
    public static boolean saveSpursToFile_csv(File file, String traceName, ArrayList<Spur2> spurs) throws IOException {
        // set header
        StringBuffer sb = new StringBuffer();
        // The file name is used as given here; no ".csv" is added and no delimiter is asked for.
        sb.append(String.format("# description: spurs of trace '%s', sorted by absolute spur power [dBc]\n", traceName));
        sb.append("# format: offset frequency [Hz], spur power [dBc], spur power [dBc/Hz], spur delta [dB] of absolute power [dBc] to trace\n");
        // print data
        spurs.sort(Comparator.comparingDouble(Spur2::getSpurDBcPeak));
        // Sorting changes the caller's list; the order is ascending by peak dBc, so the weakest
        // spur comes first.
        for(int i=0; i<spurs.size(); i++){
            Spur2 spur = spurs.get(i);
            // The last column is the peak power minus the replacement level, giving the spur
            // height above the trace in dB.
            sb.append(String.format("%f;%f;%f;%f\n", spur.getSpurFrequency(), spur.getSpurDBcPeak(), spur.getSpurDBcpHzPeak(), (spur.getSpurDBcPeak() - spur.getReplacement())));
        }
        // write to file
        FileWriter fw = null;
        try{
            fw = new FileWriter(file);
            fw.write(sb.toString());
        }catch(Exception e){
            e.printStackTrace();
            Log.exception(e);
            return false;
        }finally{
            if(fw!=null)
                fw.close();
        }
        // finished
        return true;
    }
    
}
