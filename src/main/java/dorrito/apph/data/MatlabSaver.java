/*
 * Exports a list of plot datasets to a MATLAB .mat file, along with a script that replots them.
 * saveAsMat copies each dataset's name, centre frequency, colour and spurious XY series while
 * holding the list's lock. It then builds the variables dataInfo, dataLegend, dataColor and
 * readme, plus one dataNN matrix per dataset. The file is written outside the lock; an IOException
 * is logged and returned as false.
 */
package dorrito.apph.data;

import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

public class MatlabSaver {

  public static boolean saveAsMat(File file, List<PlotDataset> dataset) {
    int N = dataset.size();
    List<String> varNameList = new ArrayList<String>(); //a name that must be used
    List<String> legendList = new ArrayList<String>(); //a name for legend
    List<String> infoList = new ArrayList<String>(); //info about the measurement (carrier freq and more)
    double[][] colorList = new double[N][3]; //color list as RGB
    List<double[][]> dataList = new ArrayList<double[][]>();
    // Entries are read under the list's monitor, so code that synchronizes on the same list cannot
    // change them mid-copy.
    synchronized(dataset){
      for (int i=0; i<N; i++) {
        PlotDataset data = dataset.get(i);
        // %02d gives data01, data02 and so on; from index 100 the name has three digits.
        varNameList.add(String.format("data%02d",i+1));
        legendList.add(data.getName());
        infoList.add(String.format("f=%s",Helper.freq2Str(data.getPlotInfo().fC)));
        // Components are scaled from 0..255 to MATLAB's 0..1 range, e.g. 128 becomes about 0.502.
        colorList[i][0] = data.getColor().getRed()/255.0;
        colorList[i][1] = data.getColor().getGreen()/255.0;
        colorList[i][2] = data.getColor().getBlue()/255.0;
        XYSeries s = data.getSpuriousData();
        // Row 0 holds X and row 1 holds Y, so an empty series yields a 2x0 matrix.
        double[][] d = new double[2][s.getItemCount()];
        for (int k=0; k<d[0].length; k++) {
          d[0][k] = s.getX(k).doubleValue();
          d[1][k] = s.getY(k).doubleValue();
        }
        dataList.add(d);
      }
    }
    List<MLArray> list = new ArrayList<MLArray>();
    List<String> readmeList = new ArrayList<String>();
    readmeList.add("% The following code will plot all the data contained in this mat file:");
    readmeList.add("");
    for (int i=0; i<N; i++)
      readmeList.add(String.format("semilogx(data%02d(1,:), data%02d(2,:), 'Color', dataColor(%d,:)); %s", i+1, i+1, i+1, i==0 ? "hold on;" : ""));
    readmeList.add(String.format("hTitle = title('%s - Measurement');", OEMManager.getDeviceFullName()));
    readmeList.add("legend(dataLegend);");
    readmeList.add("set(hTitle, 'FontSize', 12, 'FontWeight', 'bold');");
    readmeList.add("set(gca, 'TickDir', 'out', 'XGrid', 'on', 'YGrid', 'on', 'XColor', [.3 .3 .3], 'YColor', [.3 .3 .3]);");
    MLChar readme = new MLChar("readme", readmeList.toArray(new String[readmeList.size()]));
    MLChar matChar = new MLChar("dataInfo", infoList.toArray(new String[infoList.size()]));
    MLChar legend = new MLChar("dataLegend", legendList.toArray(new String[legendList.size()]));
    MLDouble color = new MLDouble("dataColor", colorList);
    list.add(matChar);
    list.add(legend);
    list.add(color);
    list.add(readme);
    for (int i=0; i<dataList.size(); i++) {
      // The names built above contain no spaces, so trim and replace leave them unchanged.
      MLDouble matDouble = new MLDouble(varNameList.get(i).trim().replace(" ", "_"), dataList.get(i));
      list.add(matDouble);
    }
    try{
      // The writer saves the file as soon as it is constructed.
      new MatFileWriter(file.getAbsolutePath(), list);
      return true;
    } catch (IOException ex){
      Log.exception(ex);
      return false;
    }
  }


}
