package dorrito.apph.data.plot.dataset;

import dorrito.apph.gui.PlotPanel;

import java.io.File;
import java.util.List;

/**
 * Interface for loading and saving {@link PlotDataset3} objects
 *
 */
public interface FileHandler {

	/**
	 * Load the data from a given file with given version defined by the {@link FileHandler} version
	 * @param plotPanel
	 * @param file
	 * @param plotList
	 * @return boolean
	 */
	public boolean loadPlotFromFile(PlotPanel plotPanel, File file, List<PlotDataset3> plotList);

	/**
	 * Save the given list of {@link PlotDataset3} objects to the given file
	 * @param file
	 * @param plotList
	 * @return boolean
	 */
	public boolean savePlotToFile(File file, List<PlotDataset3> plotList);
}
