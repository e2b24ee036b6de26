package dorrito.apph.data.export;

import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLArray;
import com.jmatio.types.MLChar;
import com.jmatio.types.MLDouble;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

public class MatlabSaver {

	/**
	 * Saves the entire dataset of every PlotDataset2 to a Matlab-compatible file format 
	 * @param outFile the output file with the ".mat" extension
	 * @param datasets the list of datasets. The dataset 
	 * names are stored in a Matlab char array (strings)
	 * @param headerTitle the plot title. Is saved as text string in the mat file, as well as the 
	 * appropriate plot commands to generate the same wysiwyg plot.
	 * @param measType the current measurement type. Used to generate the proper plot commands.
	 * @return True if no errors occured
	 */
	public static boolean saveAsMat(File outFile, List<PlotDataset2> datasets, String headerTitle, PlotDataset2.PlotMeasurementType measType){
		if (datasets == null) {
			return false;
		}
		// A null list writes no file and reports failure; an empty list still writes the shared
		// arrays with zero traces.
		final int numTraces = datasets.size();
		
		//create and fill the c arrays that will be converted later to Matlab arrays
		List<String> strStructNames = new ArrayList<String>();
		List<String> strDatasetNames = new ArrayList<String>();
		List<String> strDatasetMeasureInfo = new ArrayList<String>(); 
		List<double[][]> doubleArrays = new ArrayList<double[][]>();
		double[][] c_colorArray = new double[numTraces][3];
		
		//fill c arrays containing the datasets and their info
		synchronized (datasets) {
			for(int k=0; k<numTraces; k++) {
				PlotDataset2 dataset = datasets.get(k);
				// Variable names are numbered from 1 and padded to two digits, e.g. k=0 gives
				// "data01", which the generated plot commands rely on.
				strStructNames.add(String.format("data%02d", k+1));
				strDatasetNames.add(dataset.getName());
				strDatasetMeasureInfo.add(String.format("f=%s",Helper.freq2Str(dataset.getMeasurementInfo().fC)));
				// A trace with no colour is exported as red so that every row of dataColor is
				// filled.
				Color color = dataset.getColor()==null ? Color.RED : dataset.getColor();
				// Colours are scaled from 0..255 to Matlab's 0..1 range, e.g. 128 becomes about
				// 0.502.
				c_colorArray[k][0] = color.getRed()/255.0;
				c_colorArray[k][1] = color.getGreen()/255.0;
				c_colorArray[k][2] = color.getBlue()/255.0;
				//extract data from dataset into double[][] array data
				XYSeries series = dataset.getFullData();
				// Row 0 holds the x values and row 1 the y values, matching the data%02d(1,:) and
				// data%02d(2,:) indexing in the plot commands.
				double[][] data = new double[2][series.getItemCount()];
				for(int i=0; i<data[0].length; i++) {
					data[0][i] = series.getX(i).doubleValue();
					data[1][i] = series.getY(i).doubleValue();						
				}
				doubleArrays.add(data);
			}
		}
		
		//generate mlChars and mlDoubles
		List<MLArray> mlArrays = new ArrayList<MLArray>();
		
		//commands to plot the traces
		List<String> readmeArray = new ArrayList<String>();
		String plotFunction = getPlotTypeStr(measType);
		readmeArray.add("% The following code will plot all the data contained in this mat file.");
		readmeArray.add("% Remove the subplot commands if you want the traces to appear in the same plot.");
		readmeArray.add("");
		for(int k=0; k<numTraces; k++) {
			// Each trace gets its own subplot row; "hold on" is only added after the first trace.
			readmeArray.add(String.format("subplot(%d,1,%d); %s(data%02d(1,:), data%02d(2,:), 'Color', dataColor(%d,:)); %s", 
					numTraces, k+1, plotFunction, k+1, k+1, k+1, k==0?"hold on;":""));
			String xLabel = datasets.get(k).getPlotSetup().axes.xLabel;
			String yLabel = datasets.get(k).getPlotSetup().axes.yLabel;
			readmeArray.add(String.format("xlabel('%s'); ylabel('%s');", xLabel, yLabel));
			if(k==0) {
				// The title is only emitted once, on the first subplot.
				readmeArray.add(String.format("hTitle = title('%s - %s');", OEMManager.getDeviceFullName(), headerTitle));
				readmeArray.add("set(hTitle, 'FontSize', 12, 'FontWeight', 'bold');");
			}
		}
		readmeArray.add("hold off;");
		readmeArray.add("legend(dataLegend);");
		readmeArray.add("set(gca, 'TickDir', 'out', 'XGrid', 'on', 'YGrid', 'on', 'XColor', [.3 .3 .3], 'YColor', [.3 .3 .3]);");
		
		// Each readme line becomes one row of a Matlab char array, so loading the file gives the
		// script back as text.
		MLChar readme = new MLChar("readme", readmeArray.toArray(new String[readmeArray.size()]));
		MLChar dataInfo = new MLChar("dataInfo", strDatasetMeasureInfo.toArray(new String[strDatasetMeasureInfo.size()]));
		MLChar dataNames = new MLChar("dataLegend", strDatasetNames.toArray(new String[strDatasetNames.size()]));
		MLDouble dataColors = new MLDouble("dataColor", c_colorArray);
		
		mlArrays.add(dataInfo);
		mlArrays.add(dataNames);
		mlArrays.add(dataColors);
		mlArrays.add(readme);
				
		//fill data
		for(int i=0; i<doubleArrays.size(); i++){
			// Names are trimmed and spaces are replaced because Matlab variable names cannot
			// contain spaces; the generated dataNN names already satisfy this.
			MLDouble mlArray = new MLDouble(strStructNames.get(i).trim().replace(" ", "_"), doubleArrays.get(i));
			mlArrays.add(mlArray);
		}
		try {
			// The writer writes the whole file from its constructor; on IOException the error is
			// logged and false is returned.
			new MatFileWriter(outFile.getAbsolutePath(), mlArrays);
		} catch (IOException e) {
			Log.exception(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Maps the measurement type to a Matlab plot function; noise types use a log x axis, baseband
	 * uses a log y axis, and any other type falls back to semilogx.
	 */
	private static String getPlotTypeStr(PlotDataset2.PlotMeasurementType measType) {
		final String plotFunction;
		switch(measType){
		case ABSOLUTE_PHASENOISE:
		case ADDITIVE_PHASENOISE:
		case AMPLITUDE_NOISE:
			plotFunction = "semilogx"; break;
		case BASEBAND:
			plotFunction = "semilogy"; break;
		case SPECTRUM_MONITORING:
		case TRANSIENT_ANALYSIS:
		case VCO_CHARACTERIZATION:
			plotFunction = "plot"; break;
		default:
			plotFunction = "semilogx"; break;
		}
		return plotFunction;
	}
}
