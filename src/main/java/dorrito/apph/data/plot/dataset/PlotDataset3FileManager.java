package dorrito.apph.data.plot.dataset;

import dorrito.apph.gui.PlotPanel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Management class for saving and loading {@link PlotDataset3} objects to and from HDD.
 * For future changes in the file structure, each new file structure is defined by an own
 * class which implements {@link FileHandler}.
 * NOTE: Every file contains the specific version as int value before reading / writing any further data.
 *
 */
public class PlotDataset3FileManager {

	/**
	 * Version used for every save and the only version with a known handler.
	 */
	private static final int LATEST_VERSION = 60;

	/**
	 * Version of the cached handler; -1 means no handler is cached.
	 */
	private static int currentVersionLoaded = -1;

	/**
	 * Cached handler, reused while file versions match currentVersionLoaded.
	 */
	private static FileHandler fileHandler = null;

	/**
	 * Get the {@link FileHandler} with a solid loading / saving function for the given version
	 *
	 * @param version
	 * @return the handler, or null for an unknown version
	 */
	private static FileHandler getFileHandler(int version) {
		// The finally block records the version on both paths, so the cache state always matches
		// the returned handler.
		try {
			if (version == LATEST_VERSION) {
				return new FileHandler60();
			} else {
				// Add all further handlers here
				version = -1;
			}
		} finally {
			currentVersionLoaded = version;
		}
		return null;
	}

	/**
	 * Load one or more {@link PlotDataset3} objects from HDD
	 *
	 * @param panel
	 * @param selectedFile
	 * @param plotList
	 * @return true if loading was successful
	 */
	public static boolean loadPlotFromFile(PlotPanel panel, File selectedFile, List<PlotDataset3> plotList) {
		// readVersion returns 0 on any read error, which has no handler, so loading then fails.
		int fileVersion = readVersion(selectedFile);
		// The handler is replaced only when the version changes; otherwise the cached one is
		// reused.
		if (fileVersion != currentVersionLoaded) {
			fileHandler = getFileHandler(fileVersion);
		}
		if (fileHandler == null) {
			return false;
		}
		// The handler opens the file again and checks the version itself.
		return fileHandler.loadPlotFromFile(panel, selectedFile, plotList);
	}

	/**
	 * Only read the version from a saved file and return it
	 * @param selectedFile
	 * @return file version or 0 if an error occurred
	 */
	private static int readVersion(File selectedFile) {
		ObjectInputStream ois = null;

		try {
			ois = new ObjectInputStream(new FileInputStream(selectedFile));
			/***** 1. READ VERSION ******************************************************************************************************************/
			int fileVersion = ois.readInt();

			// The stream is closed only on success; on an exception it is left open.
			ois.close();
			return fileVersion;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 0 is never a valid version, so it marks a read failure.
		return 0;
	}

	/**
	 * Save one or more {@link PlotDataset3} objects to HDD
	 *
	 * @param selectedFile
	 * @param plotList
	 * @return True if the saving was successful
	 */
	public static boolean savePlotToFile(File selectedFile, List<PlotDataset3> plotList) {
		// Saving always uses the latest version, whatever version was last loaded.
		if (LATEST_VERSION != currentVersionLoaded)
			fileHandler = getFileHandler(LATEST_VERSION);

		if (fileHandler == null) {
			return false;
		}
		return fileHandler.savePlotToFile(selectedFile, plotList);
	}

}
