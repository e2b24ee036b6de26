package dorrito.apph.data;

import dorrito.apph.config.language.Lang;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileSystemView;

import net.miginfocom.swing.MigLayout;

import org.jfree.ui.FilesystemFilter;

/**
 * Static helpers around JFileChooser for save and load dialogs. All dialogs share
 * lastSaveLocation, so each successful save or load moves the start directory of the next dialog.
 */
public class FileManager {

	/**
	 * Starts at the home directory and is overwritten with the parent folder of every file
	 * returned. The dialogs still check it for null before use.
	 */
	public static File lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

	/**
	 * Extension and filter text for each file type offered in the dialogs. XML and XML_SETTINGS
	 * share ".xml" but carry different descriptions.
	 */
	public enum FileExtension {
		PNG(".png", Lang.get(Lang.Str.FILTER_LIST_PNG)),
		APPH(".apph", Lang.get(Lang.Str.FILTER_LIST_APPH)),
		PDF(".pdf", Lang.get(Lang.Str.FILTER_LIST_PDF)),
		CSV(".csv", Lang.get(Lang.Str.FILTER_LIST_CSV)),
		XLS(".xls", Lang.get(Lang.Str.FILTER_LIST_XLS)),
		LOG(".log", Lang.get(Lang.Str.FILTER_LIST_LOG)),
		MAT(".mat", Lang.get(Lang.Str.FILTER_LIST_MAT)),
		XML_SETTINGS(".xml", Lang.get(Lang.Str.FILTER_LIST_XLM_SETTINGS)),
		XML(".xml", Lang.get(Lang.Str.FILTER_LIST_XML)),
		CAL(".cal", Lang.get(Lang.Str.FILTER_CALIBRATION_CAL)),
		TAR_FIRMWARE(".tar", Lang.get(Lang.Str.FILTER_FIRMWARE_TAR));
		// .. add additional file extensions here ..

		public final String extension;
		public final String description;

		private FileExtension(String extension, String description) {
			this.extension = extension;
			// The extension is appended to the description, for example ".csv" gives "<text>
			// (*.csv)". The save dialogs rely on this: they find the chosen type by looking for
			// the extension inside the filter description.
			this.description = description + " (*" + extension + ")";
		}
	}

	/* *****************************************************************************
	 * 
	 * Handles functions of JFileChooser
	 * 
	 ***************************************************************************** */

	/* *****************************************************************************
	 * 
	 * User Save File
	 * 
	 ***************************************************************************** */
	/**
	 * Open JFileChooser for save files, with defined extensions
	 * 
	 * @param extensions
	 *            possible file extensions
	 * @return save file, null if cancelled
	 */
	public static File userSaveFile(FileExtension... extensions) {
		// Same as the three-argument version with fixed English title and button text.
		return userSaveFile("Save to file", "Save", extensions);
	}

	/**
	 * Open JFileChooser for save files, with defined extensions
	 * 
	 * @param dialogTitle
	 *            title for the file save dialog
	 * @param approveBtnText
	 *            name of the approve button
	 * @param extensions
	 *            possible file extensions
	 * @return save file
	 */
	public static File userSaveFile(String dialogTitle, String approveBtnText, FileExtension... extensions) {

		// get last save location or use home directory if not set yet
		if (lastSaveLocation == null)
			lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

		// Create new file chooser for last used directory
		JFileChooser chooser = new JFileChooser(lastSaveLocation);

		// stop default filter and add our extension filters
		chooser.setAcceptAllFileFilterUsed(extensions.length == 0);
		// With no extensions given, only the accept-all filter is offered. Otherwise only these
		// filters are offered, in the order passed.
		for (FileExtension fe : extensions)
			chooser.addChoosableFileFilter(new FilesystemFilter(fe.extension, fe.description));
		// Show a file save dialog
		chooser.setDialogTitle(dialogTitle);
		chooser.setApproveButtonText(approveBtnText);

		// get selected dataset title of current selected tab
		PlotPanel pp = Gui.gui.getSelectedTab().getPlotPanel();
		// The file name is proposed from the plot title. If the title is empty, the name of the
		// first dataset selected for export is used. If there is neither, the proposed name stays
		// empty.
		String title = pp.getPlotTitle();
		if (title.isEmpty() && pp.getForExportSelectedDatasets().size() > 0)
			title = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDatasets().get(0)
					.getName();

		// Set current path and set file name to plot title
		chooser.setSelectedFile(new File(lastSaveLocation.getAbsolutePath() + File.separator + title));

		// Show save dialog and return if aborted
		int returnVal = chooser.showSaveDialog(Gui.gui);
		// A cancelled or failed dialog returns null, and lastSaveLocation stays as it was.
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return null;

		// Get selected file
		File saveFile = chooser.getSelectedFile();

		FileExtension fe;
		// Append the extension of the selected filter if the file name lacks it
		for (int iFe = 0; iFe < extensions.length; iFe++) {
			// The match is a substring test on the description, so the first extension in argument
			// order whose text appears wins. With both XML and XML_SETTINGS passed, the first
			// listed of the two is always picked.
			if (chooser.getFileFilter().getDescription().contains(extensions[iFe].extension)) {
				fe = extensions[iFe];
				// The extension is only added when the path does not already end with it. For
				// example "plot" becomes "plot.png", while "plot.png" stays unchanged.
				if (!saveFile.getAbsolutePath().endsWith(fe.extension))
					saveFile = new File(saveFile.getAbsolutePath() + fe.extension);
				break;
			}
		}

		// File exists, then ask for overwrite
		if (saveFile.exists()) {
			// if not overwrite, JFileChooser is opened again
			if (JOptionPane.showConfirmDialog(Gui.gui, "File already exists. Overwrite file?", "Overwrite?",
																				JOptionPane.YES_NO_OPTION,
																				JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) {
				// Declining the overwrite opens a fresh dialog through recursion. The returned
				// file has already gone through its own checks, so the steps below only see an
				// existing file if that call created it.
				saveFile = userSaveFile(dialogTitle, approveBtnText, extensions);
				// if cancelled, return
				if (saveFile == null)
					return null;
			} else {
				// Confirming the overwrite deletes the old file right away, before the caller
				// writes anything. A later failed export leaves no file at all.
				saveFile.delete();
			}
		}
		// An empty file is created here, along with any missing parent folders, so the returned
		// file always exists unless creation fails. A failure is only logged, and the file is
		// still returned.
		if (!saveFile.exists()) {
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

		// get parent directory as last location
		lastSaveLocation = saveFile.getParentFile();

		// The parent folder is stored so the next dialog opens where this one ended.
		return saveFile;
	}

	/**
	 * special open save file dialog for exporting spur files which also gives a trace selection
	 * 
	 * @return The selected {@link File}.null if not selected
	 */
	public static File userSaveSpurToFile() {

		// get last save location or use home directory if not set yet
		if (lastSaveLocation == null)
			lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

		// Create new file chooser for last used directory
		JFileChooser chooser = new JFileChooser(lastSaveLocation);

		// stop default filter and add our extension filters
		chooser.setAcceptAllFileFilterUsed(false);
		// Only CSV is offered, and the accept-all filter is turned off.
		chooser.addChoosableFileFilter(new FilesystemFilter(FileExtension.CSV.extension, FileExtension.CSV.description));

		chooser.setDialogTitle("Save spur to file");
		chooser.setApproveButtonText("Save");

		// get selected dataset title of current selected tab
		PlotPanel pp = Gui.gui.getSelectedTab().getPlotPanel();
		JPanel jpPrev = new JPanel();
		jpPrev.setLayout(new MigLayout("filly", "10[]", "5[]5"));
		String title = pp.getPlotTitle();
		if (title.isEmpty() && pp.getForExportSelectedDatasets().size() > 0)
			title = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDatasets().get(0)
					.getName();

		// Set current path and set file name to plot title
		chooser.setSelectedFile(new File(lastSaveLocation.getAbsolutePath() + File.separator + title));

		// Add trace selection panel
		JLabel jl = new JLabel(Lang.get(Lang.Str.DIALOG_EXPORT_TRACE_MESSAGE));
		// The export table belongs to the plot panel. It is set to single selection and cleared
		// here, so the user has to pick exactly one trace again each time. This setting stays on
		// the shared table afterwards.
		JTable jt = pp.getPlotDataExportTable();
		jt.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jt.clearSelection();
		JScrollPane jsp = new JScrollPane(jt);

		jpPrev.add(jl, "north, gapleft 10");
		jpPrev.add(jsp, "growy");
		// The label and table are shown as an accessory panel beside the file list.
		chooser.setAccessory(jpPrev);

		// Show save dialog and return if aborted
		int returnVal = chooser.showSaveDialog(Gui.gui);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return null;

		// Get selected file
		File saveFile = chooser.getSelectedFile();

		// Append the CSV extension if the CSV filter is selected and the file name lacks it
		if (chooser.getFileFilter().getDescription().contains(FileExtension.CSV.extension) &&
				!saveFile.getAbsolutePath().endsWith(FileExtension.CSV.extension))
			saveFile = new File(saveFile.getAbsolutePath() + FileExtension.CSV.extension);

		// File exists, then ask for overwrite
		if (saveFile.exists()) {
			// if not overwrite, JFileChooser is opened again
			if (JOptionPane.showConfirmDialog(Gui.gui, "File already exists. Overwrite file?", "Overwrite?",
																				JOptionPane.YES_NO_OPTION,
																				JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) {
				// Declining the overwrite continues in the multi-trace dialog, not this one. That
				// dialog does not force single selection on the table and shows its own warning,
				// not the spur warning.
				saveFile = userSaveFileExtendedFC("Save spur to file", "Save", FileExtension.CSV);
				// if cancelled, return
				if (saveFile == null)
					return null;
			} else {
				saveFile.delete();
			}
		}
		if (!saveFile.exists()) {
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

		// No trace selected only raises a warning. The file is still created and returned.
		if (jt.getSelectedRowCount() == 0)
			JOptionPane.showMessageDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_EXPORT_SPUR_WARNING_MESSAGE),
																		Lang.get(Lang.Str.DIALOG_EXPORT_SPUR_WARNING_TITLE),
																		JOptionPane.WARNING_MESSAGE);

		// get parent directory as last location
		lastSaveLocation = saveFile.getParentFile();

		return saveFile;
	}

	/**
	 * special open save file dialog for exporting traces which also gives a trace selection
	 * 
	 * @param dialogTitle
	 *            title for the file save dialog
	 * @param approveBtnText
	 *            name of the approve button
	 * @param extensions
	 *            possible file extensions
	 * @return The selected {@link File}.null if not selected
	 */
	public static File userSaveFileExtendedFC(String dialogTitle, String approveBtnText, FileExtension... extensions) {
		// get last save location or use home directory if not set yet
		if (lastSaveLocation == null)
			lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

		// Create new file chooser for last used directory
		JFileChooser chooser = new JFileChooser(lastSaveLocation);

		// stop default filter and add our extension filters
		chooser.setAcceptAllFileFilterUsed(extensions.length == 0);
		// The filter setup matches userSaveFile.
		for (FileExtension fe : extensions)
			chooser.addChoosableFileFilter(new FilesystemFilter(fe.extension, fe.description));
		// Show a file save dialog
		chooser.setDialogTitle(dialogTitle);
		chooser.setApproveButtonText(approveBtnText);

		// get selected dataset title of current selected tab
		PlotPanel pp = Gui.gui.getSelectedTab().getPlotPanel();

		// Add trace selection panel
		JPanel jpPrev = new JPanel();
		jpPrev.setLayout(new MigLayout("filly", "10[]", "5[]5"));
		JLabel jl = new JLabel(Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_MESSAGE));
		// The shared export table is set back to multiple selection (on its model, which keeps the
		// selected rows), since a spur export may have limited it to a single selection.
		JTable jt = pp.getPlotDataExportTable();
		jt.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane jsp = new JScrollPane(jt);

		// Set current path and set file name to plot title
		String title = pp.getPlotTitle();
		if (title.isEmpty() && pp.getForExportSelectedDatasets().size() > 0)
			title = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDatasets().get(0)
					.getName();
		chooser.setSelectedFile(new File(lastSaveLocation.getAbsolutePath() + File.separator + title));

		// create buttons select all and unselect all paths
		JPanel jpButtons = new JPanel();
		// Two buttons: index 0 selects all traces and index 1 clears the selection. The listeners
		// below rely on this order.
		JButton[] jb = new JButton[] { new GradientButton(Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_ALL_BUTTON)),
																	 new GradientButton(Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_CLEAR_BUTTON)) };
		for (int i = 0; i < jb.length; i++) {
			jb[i].setFocusPainted(false);
			jb[i].setSize(200, 20);
		}
		jpButtons.add(jb[0]);
		jpButtons.add(jb[1]);

		jb[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jt.selectAll();
			}
		});

		jb[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jt.clearSelection();
			}
		});

		jpPrev.add(jl, "north, gapleft 10");
		jpPrev.add(jsp, "growy");
		jpPrev.add(jpButtons, "south");
		chooser.setAccessory(jpPrev);

		// Show save dialog and return if aborted
		int returnVal = chooser.showSaveDialog(Gui.gui);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return null;

		// Get selected file
		File saveFile = chooser.getSelectedFile();

		// The extension handling is the same as in userSaveFile: the first extension whose text
		// appears in the chosen filter description is appended if missing.
		FileExtension fe;
		// Append the extension of the selected filter if the file name lacks it
		for (int iFe = 0; iFe < extensions.length; iFe++) {
			if (chooser.getFileFilter().getDescription().contains(extensions[iFe].extension)) {
				fe = extensions[iFe];
				if (!saveFile.getAbsolutePath().endsWith(fe.extension))
					saveFile = new File(saveFile.getAbsolutePath() + fe.extension);
				break;
			}
		}

		// File exists, ask for overwrite
		if (saveFile.exists()) {
			// if not overwrite, JFileChooser is opened again
			if (JOptionPane.showConfirmDialog(Gui.gui, "File already exists. Overwrite file?", "Overwrite?",
																				JOptionPane.YES_NO_OPTION,
																				JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) {
				// Declining the overwrite reopens this same dialog with the same arguments.
				saveFile = userSaveFileExtendedFC(dialogTitle, approveBtnText, extensions);
				if (saveFile == null)
					// if cancelled, return
					return null;
			} else
				saveFile.delete();
		}
		if (!saveFile.exists()) {
			if (!saveFile.getParentFile().exists())
				saveFile.getParentFile().mkdirs();
			try {
				saveFile.createNewFile();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

		// The warning for an empty trace selection does not stop the save. The caller still gets
		// the created file.
		if (jt.getSelectedRowCount() == 0)
			JOptionPane.showMessageDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_WARNING_MESSAGE),
																		Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_WARNING_TITLE),
																		JOptionPane.WARNING_MESSAGE);
		// get parent directory as last location
		lastSaveLocation = saveFile.getParentFile();

		return saveFile;
	}

	/* *****************************************************************************
	 * 
	 * User Load File
	 * 
	 ***************************************************************************** */
	/**
	 * Open JFileChooser for open files, with defined extensions
	 * 
	 * @param extensions
	 *            possible file extensions
	 * @return selected file, null if cancelled
	 */
	public static File userOpenFile(FileExtension... extensions) {
		// Despite the name, this opens the load dialog with fixed English title and button text.
		return userLoadFile("Load from file", "Load", extensions);
	}

	/**
	 * Open JFileChooser for open files, with defined extensions
	 * 
	 * @param dialogTitle
	 *            title for the file load dialog
	 * @param approveBtnText
	 *            name of the approve button
	 * @param extensions
	 *            possible file extensions
	 * @return selected file, null if cancelled
	 */
	public static File userLoadFile(String dialogTitle, String approveBtnText, FileExtension... extensions) {

		// get last load location or use home directory if not set yet
		if (lastSaveLocation == null)
			lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

		// Create new file chooser for last used directory
		JFileChooser chooser = new JFileChooser(lastSaveLocation);

		// stop default filter and add our extension filters
		chooser.setAcceptAllFileFilterUsed(extensions.length == 0);
		for (FileExtension fe : extensions)
			chooser.addChoosableFileFilter(new FilesystemFilter(fe.extension, fe.description));

		// Set dialog title and approve button text
		chooser.setDialogTitle(dialogTitle);
		chooser.setApproveButtonText(approveBtnText);

		// show load dialog and return aborted
		int returnVal = chooser.showOpenDialog(Gui.gui);
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return null;

		// Save selected file
		File loadFile = chooser.getSelectedFile();

		// File does not exist, open it again
		if (!loadFile.exists()) {
			// Answering anything but Yes cancels the load. Yes reopens the dialog recursively.
			if (JOptionPane.showConfirmDialog(null, "File does not exist. Please choose a file.",
																				"File does not exist", JOptionPane.YES_NO_OPTION,
																				JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION)
				return null;

			// open file again
			loadFile = userLoadFile(dialogTitle, approveBtnText, extensions);

			// not valid again
			if (loadFile == null)
				return null;
		}

		// get parent directory as last location
		lastSaveLocation = loadFile.getParentFile();

		// The returned file existed when the check above ran.
		return loadFile;
	}
}
