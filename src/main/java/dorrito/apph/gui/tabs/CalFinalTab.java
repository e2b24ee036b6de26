/*
 * Builds the final calibration tab, where the user assembles a calibration table from the newly
 * measured parts held by Calibrator and the table currently read from the device
 * (ConfigManager.cal). The user can preview the result as text and as a chart, save it, send it,
 * shift it, or replace it with a default table. Each calibration region has a three-way radio
 * group (clear, new, device). Every radio click runs updateCalibrationPreview, which rebuilds
 * previewCal from a fresh Calibrator clone and refreshes the text, date labels, plot and button
 * colours. Saving and sending read the preview text area, so edits typed there are what get merged
 * and written. enterPanel stops measurements and picks per-region defaults by comparing creation
 * dates.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Const;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.CertificateSaver;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.Helper.FileCreation;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.FilesystemFilter;

/**
 * The tab has three columns: the Manage buttons, the per-region selectors, and a View column that
 * grows to take the remaining width. The preview is only computed while a device is connected.
 */
public class CalFinalTab extends Tab {

    private static final long serialVersionUID = -2282109765773370L;
    private JPanel savePanel;
    private JPanel calPanel; 
    private JPanel viewPanel;
    /**
     * Each radio array in this class uses the same index convention: 0 clears the region, 1 takes
     * the new calibration from Calibrator, and 2 keeps the device's table, which is selected
     * initially.
     */
    private JRadioButton[] powerRadioButton;
    private JRadioButton[] gainRadioButton;
    private JRadioButton[] singleRadioButton;

    /**
     * The first preview call here does nothing unless a device is already connected, so the date
     * labels keep their "-" placeholders until enterPanel runs with a connection.
     */
    public CalFinalTab(Gui _p) {
        super(_p);
        adaptGui();
        updateCalibrationPreview();
    }

    /**
     * removeAll lets this method rebuild the layout from scratch. The lazily created panels are
     * reused on later calls, so their state survives a rebuild.
     */
    private void adaptGui() {
        removeAll();
        // The third column is the only one marked "fill, grow", so the View panel takes all the
        // extra width while the button and selector columns keep their preferred size.
        setLayout(new MigLayout("insets 5", "[][][fill, grow]", ""));
        add(getSavePanel(), "growy, pushy");
        add(getCalibrationPanel(), "growy, pushy");
        add(getViewPanel(), "grow, push");
    }
    
    /**
     * This text area is the single source for what gets saved or sent. saveAndSendCalibration
     * merges its current text, including any manual edits, with the device table.
     */
    private final JTextArea previewTextArea = new JTextArea();

    private APButton[] leftButton;
    private APButton selectDeviceButton;
    private JLabel selectedDeviceLabel;
    /**
     * The chart panel and its dataset are created once and kept. Each preview update only swaps
     * the series in the dataset, and the chart redraws from it.
     */
    private ChartPanel calibrationPlotPanel;
    private XYSeriesCollection calibrationDataset;
    private Calibration previewCal;		// temporary calibration based on the new calibration with changes from radio buttons
    /**
     * This holds the same object as ConfigManager.cal at the time of the last preview, not a copy.
     * It is the source for every "device calibration" choice and for the device creation date
     * labels.
     */
    private Calibration deviceCalibration;

    /**
     * The text area sits above the chart, which is fixed at 40% of the panel height. The scroll
     * pane takes the rest.
     */
    private JPanel getViewPanel() {
    	if(viewPanel == null) {
    		previewTextArea.setFont(previewTextArea.getFont().deriveFont(9f));
    		viewPanel = new JPanel(new MigLayout("insets 0", "", ""));
    		viewPanel.setBorder(BorderFactory.createTitledBorder(null, "View", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		viewPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
    		viewPanel.add(new JScrollPane(previewTextArea), "push, grow, wrap");
    		viewPanel.add(getCalibrationPlotPanel(), "h 40%!, pushx, growx, wrap");
    		APButton viewButton = new APButton("View");
    		// The View button is created disabled and gets no listener in this class.
    		viewButton.setEnabled(false);
    		viewPanel.add(viewButton, "pushx, growx");
    	}
    	return viewPanel;
    }
    
    /**
     * A line chart of deviation over frequency whose default x axis is replaced by a base-10
     * logarithmic axis. The legend is on, and tooltips and URLs are off.
     */
    private ChartPanel getCalibrationPlotPanel() {
    	if (calibrationPlotPanel == null) {
        	JFreeChart chart = ChartFactory.createXYLineChart(null, "Frequency [Hz]", "Deviation [dB]", getCalibrationDataset(), PlotOrientation.VERTICAL, true, false, false);
        	ConfigManager.colorizeChart(chart);
            //change x axis to logarithmic scale
            APLogAxis xAxis = new APLogAxis("Frequency [Hz]");
            // There are ten minor ticks per decade, and a 2% margin keeps the first and last
            // points off the plot edges.
            xAxis.setMinorTickCount ( 10 );
            xAxis.setMinorTickMarksVisible( true );
            xAxis.setBase( 10 );
            xAxis.setLowerMargin(0.02);
            xAxis.setUpperMargin(0.02);
            chart.getXYPlot().setDomainAxis(xAxis);
        	calibrationPlotPanel = new ChartPanel(chart);
    	}
        return calibrationPlotPanel;
    }
    
    /**
     * The collection is shared by the chart and updateCalibrationPlot. Creating it lazily lets
     * either of them be called first.
     */
    private XYSeriesCollection getCalibrationDataset() {
    	if (calibrationDataset == null) calibrationDataset = new  XYSeriesCollection();
        return calibrationDataset;
    }
    
    /********************************
     * GUI Manage Panel
     ********************************/
    private JPanel getSavePanel() {
    	// The panel order is not the array order: buttons 5 and 6 (shift, default upload) come
    	// before button 4 (open folder). The indices in the listener, not this order, decide each
    	// button's action.
    	if(savePanel == null) {
    		savePanel = new JPanel(new MigLayout("insets 0","",""));
    		savePanel.setBorder(BorderFactory.createTitledBorder(null, "Manage", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		savePanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
    		savePanel.add(getLeftButton()[0], "wrap, growx");	// save to file
            savePanel.add(getLeftButton()[1], "wrap, growx"); 	// load from file 
            savePanel.add(getLeftButton()[2], "wrap, growx");  	// send to device
            savePanel.add(getLeftButton()[3], "wrap, growx");	// create calibration certificate
            savePanel.add(getLeftButton()[5], "wrap, growx");	// shift value
            savePanel.add(getLeftButton()[6], "wrap, growx");	// upload default calibration table
            savePanel.add(getLeftButton()[4], "wrap, growx");	// open calibration folder
            // This empty label with a fixed 300 pixel height pushes the device selection controls
            // to the bottom of the column.
            savePanel.add(new JLabel(), "h 300!, wrap, growx");
            savePanel.add(getSelectDeviceButton(), "growx, wrap");
            savePanel.add(getSelectedDeviceLabel(), "growx, wrap");
    	}
    	return savePanel;
    }
    
    /**
     * The label is only updated when a selection exists afterwards, so cancelling the chooser
     * leaves the previous text, or "none", in place.
     */
    private APButton getSelectDeviceButton() {
    	if(selectDeviceButton == null) {
    		selectDeviceButton = new APButton("Select Gen.");
            selectDeviceButton.addActionListener(
            	new ActionListener() {
            		@Override
            		public void actionPerformed(ActionEvent arg0) {
            			// Calibrator.userSelectAPSIN handles the choice itself, and the result is
            			// read back from the static field Calibrator.selectedAPSIN.
            			Calibrator.userSelectAPSIN();
            			if (Calibrator.selectedAPSIN != null) {
            				getSelectedDeviceLabel().setText(Calibrator.selectedAPSIN.toString());
            			}
            		}
            	}
            );
    	}
    	return selectDeviceButton;
    }
    
    private JLabel getSelectedDeviceLabel() {
    	if(selectedDeviceLabel == null) {
    		selectedDeviceLabel = new JLabel("none");
    	}
    	return selectedDeviceLabel;
    }

    /**
     * All seven buttons share one listener, which dispatches by comparing the event source with
     * each array slot. The array must be fully filled before the listener can fire, and that holds
     * because the listeners are attached only after every slot is assigned.
     */
    private APButton[] getLeftButton() {
    	if (leftButton == null) {
    		leftButton = new APButton[7];
            leftButton[0] = new APButton("Save to File");
            leftButton[1] = new APButton("Load from File");
            leftButton[2] = new APButton("Send to Device");
            leftButton[3] = new APButton("Generate Calibration Certificate");
            leftButton[4] = new APButton("Open Calibration Folder");
            leftButton[5] = new APButton("Shift Current Calibration Table");
            leftButton[6] = new APButton("Upload Default Calibration Table");
            // Buttons 0 and 2 share one routine and differ only in the send flag. Button 0 writes
            // to file without contacting the device, and button 2 sends first and writes to file
            // only if the send succeeds.
            ActionListener al = 
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (e.getSource() == leftButton[0]) saveAndSendCalibration(false); 			// save to file 
                        else if (e.getSource() == leftButton[1]) loadCalibrationFromFile();			// load from file
                        else if (e.getSource() == leftButton[2]) saveAndSendCalibration(true);		// send to device
                        else if (e.getSource() == leftButton[3]) saveCalibrationCertificate();		// generate calibration certificate
                        else if (e.getSource() == leftButton[4]) openCalibrationFolder();			// open calibration folder
                        else if (e.getSource() == leftButton[5]) shiftCalibrationTable();			// shift calibration value and send
                        else if (e.getSource() == leftButton[6]) uploadDefaultCalibrationTable();	// upload default calibration table to device
                    }
                };
            // add the listener to each button
            for(int i=0; i<leftButton.length; i++)
            	leftButton[i].addActionListener(al);
    	}
        return leftButton;
    }
    
    
    
    /**
     * Replaces the new calibration parts held by Calibrator with the contents of a chosen .cal
     * file. Cancelling the chooser changes nothing.
     */
    protected void loadCalibrationFromFile() {
		JFileChooser fc = new JFileChooser(ConfigManager.getCalibrationFolder());
		fc.setFileFilter(new FilesystemFilter(".cal", "Calibration File (*.cal)"));
		int res = fc.showOpenDialog(Gui.gui);
		if (res != JFileChooser.APPROVE_OPTION)
			return;
		// The file's creation date is read before its parts are handed to Calibrator, so that
		// every region's date can be set to it afterwards.
		Calibration cal = new Calibration(fc.getSelectedFile());
		long date = cal.getCreationDate();
		// Only the mixed gain table, power table and single value table are taken from the file.
		// Other regions in Calibrator are not touched here.
		Calibrator.setGainCal(cal.getGainCalMix(), cal.getGainStages());
		Calibrator.setPowerCal(cal.getPowerCal());
		Calibrator.setSingleCal(cal.getSingleCal());
		// Setting the creation dates to the file's date lets autoSelectCalibration in enterPanel
		// compare the loaded parts against the device date as if they had been measured then.
		Calibrator.resetCreationDates(date);
		// enterPanel re-runs the automatic selection and preview, so the loaded data shows up at
		// once in the text area and the plot.
		enterPanel();
	}

	/**
     * Saves the calibration to file, optionally after sending it to the device.
     * Also saves the version history text file.
     */
    @SuppressWarnings("resource")
	private void saveAndSendCalibration(boolean send) {
		// The block flag is set before the STOP request and cleared in the finally clause, so
		// periodic measurements stay blocked on every exit path, including the early returns
		// below.
		ThreadManager.periodicMeasurementsBlocked = true;
		try {
			// The STOP request is only queued, so the loop polls every 100 ms until no measurement
			// is running. Otherwise a measurement could talk to the device while the calibration
			// table is being sent. An interrupt is ignored and polling continues.
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
			// make sure no measurement is running anymore
			while(ThreadManager.isMeasurementRunning()) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
			}
			
			// The device table is rendered with the same flag that is used for the preview text,
			// and then combined with whatever the text area holds now. The result is what gets
			// sent and written.
			String strTable = Calibration.getMergedCalString(ConfigManager.cal.convertToString(true), previewTextArea.getText());
			// send the edited calibration table to the device
			if (send) if (!ConnectionManager.sendCalibrationTable(strTable, true, false)) return;
			// get the device object
			APDevice dev = ConnectionManager.getCurrentDevice();
	
			// write the calibration to file
			File file = new File(FileManager.getCalibrationLocation(dev, null));
			// The calibration location is derived from the current device. If the directory two
			// levels above the target file does not exist, the user picks the save location
			// instead, and cancelling stops here without writing.
			if(!file.getParentFile().getParentFile().exists()) {
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) return;
				file = fc.getSelectedFile();
			}
			// If createFile reports failure the method returns, and the finally clause still
			// unblocks periodic measurements.
			if(!Helper.createFile(file, FileCreation.BACKUP, true)) return;
			try {
				// The writer opens in append mode after createFile has prepared the file. An
				// IOException is logged, and the method still goes on to the version history
				// entry.
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)));	// true -> append
				out.print(strTable);
				out.close();
			} catch (IOException e) {
				Log.exception(e);
			}
			
			// also write the measurement_version history file
			file = new File(FileManager.getCalibrationLocation(dev, "versionHistory.txt"));
			if(!Helper.createFile(file, FileCreation.DONT_OVERWRITE, false)) return;
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)));	// true -> append
				// The timestamp uses year-month-day, 24-hour time with seconds, taken from the
				// local clock when the line is written.
				out.print(String.format("%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
				out.print(String.format(", %s", dev.getFWVersion()));
				out.println(String.format(", %s", send ? "calibration sent to device" : "calibration not sent to device (just saved)"));
				out.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		} finally {
			// This runs after any return inside the try block, so measurements are never left
			// blocked by a cancelled dialog or a failed send.
			ThreadManager.periodicMeasurementsBlocked = false;
		}
    }

    /**
     * Writes a .docx certificate for the current device into the genericCalCertificate subfolder
     * of its calibration location.
     */
    private void saveCalibrationCertificate() {
    	APDevice dev = ConnectionManager.getCurrentDevice();
		// Here the parent is the genericCalCertificate folder, so the check below tests the
		// device-level folder above it. If that folder is missing, a save dialog is shown instead.
		File file = new File(FileManager.getCalibrationLocation(dev, "genericCalCertificate/CalibrationCertificate.docx"));
		// if there is no folder for the dependent SN available, then ask for path
		if(!file.getParentFile().getParentFile().exists()) {
			JFileChooser fc = new JFileChooser();
			if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) return;
			file = fc.getSelectedFile();
		}
		// In ASK mode the user can decline to replace an existing certificate, and in that case
		// nothing is generated.
		if(!Helper.createFile(file, FileCreation.ASK, false)) return;
		CertificateSaver.createDocx(file, dev);
	}

	/**
	 * The path to a placeholder file name is built only to get the device's calibration directory.
	 * The file itself is never created, and its parent folder is what gets opened.
	 */
	private void openCalibrationFolder() {
		File file = new File(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "file.tmp"));
    	try {
			// If the desktop cannot open the folder, for example because it does not exist, the
			// IOException is logged and nothing else happens.
			Desktop.getDesktop().open(file.getParentFile());
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	/**
	 * Reads the table from the device, shifts it, sends it back, and on success saves it to file
	 * and appends to the version history. Whether or not the send succeeds, it then reloads the
	 * device table into ConfigManager.cal and refreshes the preview.
	 */
	private void shiftCalibrationTable() {
		String shiftValue = JOptionPane.showInputDialog(this, "Please enter the value to shift in [dB]." +
				"\n" + "New measurements will be corrected upwards by this value.", "Shift Value", JOptionPane.QUESTION_MESSAGE);
		// The entered value is negated before shifting. Entering 1.5 calls shiftCalibration with
		// -1.5, which matches the prompt's wording that new measurements are corrected upwards by
		// the entered value.
		double shift = -Helper.str2Double(shiftValue, 0);
		// The shift starts from the table as it is currently read from the device, not from the
		// preview. Any pending choices in the radio groups play no part in this.
		Calibration calib = new Calibration(ConnectionManager.getCalibrationTable(true));
		calib.shiftCalibration(shift);
		String strTable = calib.convertToString();
		
		// send the edited calibration table to the device
		if (ConnectionManager.sendCalibrationTable(strTable, true, false)) {
			// get the device object
			APDevice dev = ConnectionManager.getCurrentDevice();
			// write the calibration to file
			File file = new File(FileManager.getCalibrationLocation(dev, null));
			// As in the other writers, a missing device folder two levels above the file makes the
			// user choose the location. Cancelling skips both the calibration file and the history
			// entry, even though the device already holds the shifted table.
			if(!file.getParentFile().getParentFile().exists()) {
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) return;
				file = fc.getSelectedFile();
			}
			// ASK mode is used here rather than the BACKUP mode used by saveAndSendCalibration, so
			// an existing file is handled by asking the user.
			if(!Helper.createFile(file, FileCreation.ASK, true)) return;
			calib.saveToFile(file);
			// also write the measurement_version history file
			file = new File(FileManager.getCalibrationLocation(dev, "versionHistory.txt"));
			if(!Helper.createFile(file, FileCreation.DONT_OVERWRITE, false)) return;
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)));	// true -> append
				out.print(String.format("%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
				out.print(String.format(", %s", dev.getFWVersion()));
				out.println(String.format(", %s", "calibration sent to device"));
				out.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

        // clear calibration entries on GUI
		ConfigManager.cal.clearCalibration();

		// also read the calibration from the device again
        ConfigManager.cal.setFromString(ConnectionManager.getCalibrationTable(true));

        // write calibration to text area
        updateCalibrationPreview();				// update the text area in the view panel 
	}

	/**
	 * Sends the OEM default calibration file to the device, then mirrors the steps of
	 * shiftCalibrationTable: save on success, append to history, and always reload the device
	 * table and refresh the preview.
	 */
	private void uploadDefaultCalibrationTable() {
		// get the default calibration file as a string
		String strTable ="";
		try {
			// The whole file is read as bytes and turned into a String with the platform's default
			// charset.
			strTable = new String(Files.readAllBytes(Paths.get(OEMManager.getDefaultCalibrationFile().getAbsolutePath())));
		} catch (IOException e1) {
			Log.exception(e1);
		}
		// send the calibration string to the device
		if (ConnectionManager.sendCalibrationTable(strTable, true, false)) {
			// get the device object
			APDevice dev = ConnectionManager.getCurrentDevice();
			// write the calibration to file
			File file = new File(FileManager.getCalibrationLocation(dev, null));
			// A missing device folder falls back to a user-chosen path, and cancelling returns
			// before anything is written locally.
			if(!file.getParentFile().getParentFile().exists()) {
				JFileChooser fc = new JFileChooser();
				if (fc.showSaveDialog(Gui.gui) != JFileChooser.APPROVE_OPTION) return;
				file = fc.getSelectedFile();
			}
			// A declined overwrite returns here, so neither the calibration file nor the history
			// line is written, although the device has already received the default table.
			if(!Helper.createFile(file, FileCreation.ASK, true)) return;
			// What gets written to file is the default table that was just sent.
			new Calibration(strTable).saveToFile(file);
			// also write the measurement_version history file
			file = new File(FileManager.getCalibrationLocation(dev, "versionHistory.txt"));
			// The history file is appended to and is never replaced. A false result from
			// createFile skips only this entry.
			if(!Helper.createFile(file, FileCreation.DONT_OVERWRITE, false)) return;
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), true)));	// true -> append
				out.print(String.format("%s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())));
				out.print(String.format(", %s", dev.getFWVersion()));
				out.println(String.format(", %s", "calibration sent to device"));
				out.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}

        // clear calibration entries on GUI
		ConfigManager.cal.clearCalibration();

		// also read the calibration from the device again
        ConfigManager.cal.setFromString(ConnectionManager.getCalibrationTable(true));

        // write calibration to text area
        updateCalibrationPreview();				// update the text area in the view panel
	}
    
    /**
     * For each region, the new calibration is preferred when its creation date is strictly later
     * than the device's, or when the device date cannot be parsed. Otherwise the device
     * calibration is kept. If neither date parses, the new calibration is selected. Equal dates
     * keep the device calibration because before() is strict.
     */
    private void autoSelectCalibration () {
    	// automatically select the newest and best calibration
		Date newDate;
		Date deviceDate;
		// Both the device date and the Calibrator dates must use this day-month-year hour:minute
		// pattern. Any parse failure, including a null string, is swallowed and leaves the date
		// null, which the branches below treat as "absent".
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		deviceDate = null;
		try {
			// One device date is used for every region, since the device table carries a single
			// creation date.
			deviceDate = sdf.parse(ConfigManager.getDeviceCalibrationDate());
		} catch (Exception e) {}

		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER));
		} catch (Exception e) {}
		// Example: if the new power date is one day after the device date, the first branch
		// selects index 1. If it is one day earlier, deviceDate is non-null, so index 2 is kept.
		if (newDate != null && (deviceDate == null || deviceDate.before(newDate)))	// select new calibration
			getPowerRadioButtons()[1].setSelected(true);
		else if (deviceDate != null)				// select device calibration
			getPowerRadioButtons()[2].setSelected(true);
		else										// select new calibration
			getPowerRadioButtons()[1].setSelected(true);

		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER_MULTI));
		} catch (Exception e) {}
		if (newDate != null && (deviceDate == null || deviceDate.before(newDate)))	// select new calibration
			getPowerMultiRadioButtons()[1].setSelected(true);
		else if (deviceDate != null)				// select device calibration
			getPowerMultiRadioButtons()[2].setSelected(true);
		else										// select new calibration
			getPowerMultiRadioButtons()[1].setSelected(true);
		
		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.GAIN));
		} catch (Exception e) {}
		if (newDate != null && (deviceDate == null || deviceDate.before(newDate)))	// select new calibration
			getGainRadioButtons()[1].setSelected(true);
		else if (deviceDate != null)				// select device calibration
			getGainRadioButtons()[2].setSelected(true);
		else										// select new calibration
			getGainRadioButtons()[1].setSelected(true);

		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.ADV_GAIN));
		} catch (Exception e) {}
		if (newDate != null && (deviceDate == null || deviceDate.before(newDate)))	// select new calibration
			getAdvGainRadioButtons()[1].setSelected(true);
		else if (deviceDate != null)				// select device calibration
			getAdvGainRadioButtons()[2].setSelected(true);
		else										// select new calibration
			getAdvGainRadioButtons()[1].setSelected(true);
		
		newDate = null;
		try {
			newDate = sdf.parse(Calibrator.getDateStr(Calibrator.CalibrationRegion.SINGLE));
		} catch (Exception e) {}
		if (newDate != null && (deviceDate == null || deviceDate.before(newDate)))	// select new calibration
			getSingleRadioButtons()[1].setSelected(true);
		else if (deviceDate != null)				// select device calibration
			getSingleRadioButtons()[2].setSelected(true);
		else										// select new calibration
			getSingleRadioButtons()[1].setSelected(true);
		
		// default supply settings
		getSupplyRadioButtons()[2].setSelected(true);
    }
    
    /**
     * Rebuilds the preview from a fresh clone of the new calibration on each call, then overlays
     * or clears each region according to its radio group. Earlier preview results are never
     * reused, so the result depends only on the current selections, Calibrator and
     * ConfigManager.cal.
     */
    private void updateCalibrationPreview() {
    	// Without a connection the method returns before touching anything, so the text, labels,
    	// plot and button colours keep their previous state.
    	if (!ConnectionManager.isConnected()) return;
    			
        // create preview calibration, taking device calibration parts where selectors are in the device calibration state
        deviceCalibration = ConfigManager.cal;
        // A fresh clone each time means that switching a region back to "new" needs no undo step;
        // the cloned data is simply left in place.
        previewCal = Calibrator.cloneCalibration();
        // get information about what the device calibration should be used for
        boolean devSing = getSingleRadioButtons()[2].isSelected();
        boolean clearSing = getSingleRadioButtons()[0].isSelected();
        boolean devPow  = getPowerRadioButtons()[2].isSelected();
        boolean clearPow = getPowerRadioButtons()[0].isSelected();
        boolean devPowM  = getPowerMultiRadioButtons()[2].isSelected();
        boolean clearPowM = getPowerMultiRadioButtons()[0].isSelected();
        boolean devGain = getGainRadioButtons()[2].isSelected();
        boolean clearGain = getGainRadioButtons()[0].isSelected();
        boolean devAdvGain = getAdvGainRadioButtons()[2].isSelected();
        boolean clearAdvGain = getAdvGainRadioButtons()[0].isSelected();
        boolean devSupp = getSupplyRadioButtons()[2].isSelected();
        boolean clearSupp = getSupplyRadioButtons()[0].isSelected();
        // set the devices calibration according to the radio buttons
        if (clearSing)
            previewCal.initSingleCalibration();
        else if (devSing) {
            previewCal.setSingleCal(deviceCalibration.getSingleCal());
            previewCal.setSensCal(deviceCalibration.getSensCal());
        }
        if (clearPow)
            previewCal.initPowerCalibration();
        else if (devPow) {
            previewCal.setPowerCal(deviceCalibration.getPowerCal());
        }
        if (clearPowM)
            previewCal.initPowerMultiCalibration();
        else if (devPowM) {
            previewCal.setPowerMultiCal(deviceCalibration.getPowerMultiCal());
        }
        if (clearGain)
            previewCal.initGainCalibration();
        else if (devGain) {
            previewCal.setGainCalMix(deviceCalibration.getGainCalMix(), deviceCalibration.getGainStages());
            previewCal.setGainCalExt(deviceCalibration.getGainCalExt(), deviceCalibration.getGainStages());
            previewCal.setGainCalAM(deviceCalibration.getGainCalAM(), deviceCalibration.getGainStages());
            previewCal.setGainCalBB(deviceCalibration.getGainCalBB(), deviceCalibration.getGainStages());
        }
        if (clearAdvGain) {
            // Clearing advanced gain sets empty lists for the 1G, 1G pre and 3G tables and for the
            // five 3G IF tables, with indices 0 to 4. The device gain stages are passed to each
            // setter.
            previewCal.setGainCalAdv1G(new ArrayList<double[]>(), deviceCalibration.getGainStages());
            previewCal.setGainCalAdv1GPre(new ArrayList<double[]>(), deviceCalibration.getGainStages());
            previewCal.setGainCalAdv3G(new ArrayList<double[]>(), deviceCalibration.getGainStages());
            for (int i = 0; i < 5; i++)
                previewCal.setGainCalAdv3G_IF(i, new ArrayList<double[]>(), deviceCalibration.getGainStages());
        } else if (devAdvGain) {
            // The device branch copies only the 1G, 1G pre and 3G tables, so the five IF tables
            // keep whatever the Calibrator clone held.
            previewCal.setGainCalAdv1G(deviceCalibration.getAdv1GGainCal(), deviceCalibration.getGainStages());
            previewCal.setGainCalAdv1GPre(deviceCalibration.getAdv1GPreGainCal(), deviceCalibration.getGainStages());
            previewCal.setGainCalAdv3G(deviceCalibration.getAdv3GGainCal(), deviceCalibration.getGainStages());
        }
        
        // Supply has no "new" data. Index 1 ("default") falls into the final else and initialises
        // the default supply table, while index 0 clears it and index 2 copies the device's table.
        if (clearSupp)
            previewCal.clearSupplyCalibration();
        else if (devSupp)
            previewCal.setSupplyCalibration(deviceCalibration.getSupplyCalibration());
        else
            previewCal.initSupplyCalibration();		// initialize the default supply calibration
        
        // if all calibrations from the device will be used, also keep the creation date
        if (devSing && devPow && devGain && devAdvGain)
            previewCal.setCreationDate(deviceCalibration.getCreationDate());
		// Green means the preview is complete, red means empty, and orange means partial. Further
		// down, setColor is called on the same button based on whether anything differs from the
		// device.
		getLeftButton()[2].setBackground(previewCal.isComplete() ? Color.green :
										 previewCal.isEmpty() ? Color.red :
										 Color.orange);
		// display cal table that will be sent to the device in the text field
        // update the caret position (to keep the scrolling at the same position)
        int caretPos = previewTextArea.getCaretPosition();
		// The caret position is saved before the text is replaced and restored afterwards, clamped
		// to the new length, so the scroll position stays where it was when the text gets shorter.
		// An out-of-range position is caught and logged.
		previewTextArea.setText(previewCal.convertToString(true)+"\n");
        try {
        	previewTextArea.setCaretPosition(caretPos < previewTextArea.getDocument().getLength()?caretPos:previewTextArea.getDocument().getLength());
        } catch (IllegalArgumentException e) {Log.exception(e);}
		
        // The device write date is converted from the calibration date format to the readable one.
        // If it cannot be converted, the label shows "invalid".
        String writeDate = Helper.changeDateFormat(ConnectionManager.getCalibrationWriteDateStr(), Calibration.dateFormat, Calibration.humanReadableDateFormat, "invalid");
        String creationDate = deviceCalibration.getCreationDateStr();
        // In every region, label 1 shows that region's new creation date from Calibrator, label 3
        // the device table's creation date, and label 4 the device write date. Labels 3 and 4 are
        // therefore the same in all five groups.
        getPowerDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER));
        getPowerDateLabel()[3].setText(creationDate);
        getPowerDateLabel()[4].setText(writeDate);
        getPowerMultiDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.POWER_MULTI));
        getPowerMultiDateLabel()[3].setText(creationDate);
        getPowerMultiDateLabel()[4].setText(writeDate);
        getGainDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.GAIN));
        getGainDateLabel()[3].setText(creationDate);
        getGainDateLabel()[4].setText(writeDate);
        getAdvGainDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.ADV_GAIN));
        getAdvGainDateLabel()[3].setText(creationDate);
        getAdvGainDateLabel()[4].setText(writeDate);
        getSingleDateLabel()[1].setText(Calibrator.getDateStr(Calibrator.CalibrationRegion.SINGLE));
        getSingleDateLabel()[3].setText(creationDate);
        getSingleDateLabel()[4].setText(writeDate);
        // plot preview calibration data
        updateCalibrationPlot(previewCal);
        
        // change the color of the buttons that save and send
        boolean somethingNewToWrite = !(devSing && devPow && devPowM && devGain && devAdvGain && devSupp);
        // The send button counts as having something to write unless all six groups keep the
        // device calibration. Choosing "default" supply alone, for example, is enough to enable
        // it.
        getLeftButton()[2].setColor(somethingNewToWrite ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        // highlight the radio buttons of the calibration parts that will be cleared or replaced
        getPowerRadioButtons()[0].setBackground(clearPow ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        // Index 1 is highlighted only when the region will take the new data, meaning it is
        // neither cleared nor kept from the device. The supply group gets no highlighting here.
        getPowerRadioButtons()[1].setBackground(!clearPow && !devPow ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);

        getPowerMultiRadioButtons()[0].setBackground(clearPowM ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        getPowerMultiRadioButtons()[1].setBackground(!clearPowM && !devPowM ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);

        getSingleRadioButtons()[0].setBackground(clearSing ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        getSingleRadioButtons()[1].setBackground(!clearSing && !devSing ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);

        getGainRadioButtons()[0].setBackground(clearGain ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        getGainRadioButtons()[1].setBackground(!clearGain && !devGain ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);

        getAdvGainRadioButtons()[0].setBackground(clearAdvGain ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
        getAdvGainRadioButtons()[1].setBackground(!clearAdvGain && !devAdvGain ? Const.ENABLE_COLOR : Const.DISABLE_SUPPLY_COLOR);
    }

    /**
     * Plots the mixed gain table of the given calibration. Each row holds the frequency at index
     * 0, followed by one column per path and gain stage, ordered path-major.
     */
    private void updateCalibrationPlot(Calibration cal) {
    	List<double[]> list = cal.getGainCalMix();
    	// A missing gain table returns before removeAllSeries, so the chart keeps showing the
    	// previous series rather than being emptied.
    	if (list==null) return;
        double[] gainStages = cal.getGainStages();
        int nGainStages = gainStages.length;

        // which paths does the APSIN have?
        int nPaths = 3;
        // Three paths are laid out in the row, but only the one labelled "50M" (p = 2) is turned
        // into series. The others are skipped yet still count in the column offset.
        String[] pathLabel = new String[] {"5M", "20M", "50M"};
        // add the sub frequency range series. loop through frequency paths and gain stages
        // only plot 50M!
        getCalibrationDataset().removeAllSeries();
        for (int p=0; p<nPaths; p++) {
            // Only the 50M path is plotted, while the first two paths still take up columns in
            // each row.
            if (!pathLabel[p].equals("50M")) continue;
            for (int g=0; g<nGainStages; g++) {
                // An empty table adds no series for any stage, which leaves the chart empty after
                // the earlier removeAllSeries.
                if (list.isEmpty()) continue;
                // create a new series for every path and gain stage
                int arrayIndex = p*nGainStages + g;
                // The series name combines the path label and the stage gain rounded to whole dB,
                // such as "50M_10dB" for a 10 dB stage.
                XYSeries series = new XYSeries(String.format("%s_%.0fdB", pathLabel[p], gainStages[g]));
                for (int i=0; i<list.size(); i++) {
                    double[] d = list.get(i);
                    series.add(d[0], d[arrayIndex + 1]);
                }
                getCalibrationDataset().addSeries(series);
            } // end for gain stages
        } // end for p (paths)
    }


    /**
     * Stacks one titled panel per region. Each panel has the three radio buttons, with a row of
     * creation date labels under "new calibration" and a row of device creation and write dates
     * under "device calibration". The supply panel has no date rows.
     */
    private JPanel getCalibrationPanel() {
    	if(calPanel == null) {
    		calPanel = new JPanel(new MigLayout("insets 0", "", ""));
    		JPanel powerPanel = new JPanel(new MigLayout("insets 5", "", ""));
    		powerPanel.setBorder(BorderFactory.createTitledBorder(null, "Power Calibration", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		powerPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
    		powerPanel.add(getPowerRadioButtons()[0], "spanx, h 20!, wrap");
            powerPanel.add(getPowerRadioButtons()[1], "spanx, h 20!, wrap");
            // Tag labels hold the captions and date labels hold the values. Index 2 of both arrays
            // is added as an empty spacer cell, so each row has four cells.
            powerPanel.add(getPowerDateTagLabel()[1], "w 70!, h 10!");
            powerPanel.add(getPowerDateLabel()[1], "w 30%, h 10!");
            powerPanel.add(getPowerDateTagLabel()[2], "w 50!, h 10!");
            powerPanel.add(getPowerDateLabel()[2], "w 30%, h 10!, wrap");
            powerPanel.add(getPowerRadioButtons()[2], "spanx, h 20!, wrap");
            powerPanel.add(getPowerDateTagLabel()[3], "w 70!, h 10!");
            powerPanel.add(getPowerDateLabel()[3], "w 30%, h 10!");
            powerPanel.add(getPowerDateTagLabel()[4], "w 50!, h 10!");
            powerPanel.add(getPowerDateLabel()[4], "w 30%, h 10!, wrap");
    		calPanel.add(powerPanel, "wrap");
    		
    		JPanel powerMultiPanel = new JPanel(new MigLayout("insets 5", "", ""));
    		powerMultiPanel.setBorder(BorderFactory.createTitledBorder(null, "Power Calibration (new)", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		powerMultiPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
    		powerMultiPanel.add(getPowerMultiRadioButtons()[0], "spanx, h 20!, wrap");
            powerMultiPanel.add(getPowerMultiRadioButtons()[1], "spanx, h 20!, wrap");
            powerMultiPanel.add(getPowerMultiDateTagLabel()[1], "w 70!, h 10!");
            powerMultiPanel.add(getPowerMultiDateLabel()[1], "w 30%, h 10!");
            powerMultiPanel.add(getPowerMultiDateTagLabel()[2], "w 50!, h 10!");
            powerMultiPanel.add(getPowerMultiDateLabel()[2], "w 30%, h 10!, wrap");
            powerMultiPanel.add(getPowerMultiRadioButtons()[2], "spanx, h 20!, wrap");
            powerMultiPanel.add(getPowerMultiDateTagLabel()[3], "w 70!, h 10!");
            powerMultiPanel.add(getPowerMultiDateLabel()[3], "w 30%, h 10!");
            powerMultiPanel.add(getPowerMultiDateTagLabel()[4], "w 50!, h 10!");
            powerMultiPanel.add(getPowerMultiDateLabel()[4], "w 30%, h 10!, wrap");
    		calPanel.add(powerMultiPanel, "wrap");
    		
    		JPanel gainPanel = new JPanel(new MigLayout("insets 5", "", ""));
    		gainPanel.setBorder(BorderFactory.createTitledBorder(null, "IF Gain Calibration", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		gainPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
            gainPanel.add(getGainRadioButtons()[0], "spanx, h 20!, wrap");
            gainPanel.add(getGainRadioButtons()[1], "spanx, h 20!, wrap");
            gainPanel.add(getGainDateTagLabel()[1], "w 70!, h 10!");
            gainPanel.add(getGainDateLabel()[1], "w 30%, h 10!");
            gainPanel.add(getGainDateTagLabel()[2], "w 50!, h 10!");
            gainPanel.add(getGainDateLabel()[2], "w 30%, h 10!, wrap");
            gainPanel.add(getGainRadioButtons()[2], "spanx, h 20!, wrap");
            gainPanel.add(getGainDateTagLabel()[3], "w 70!, h 10!");
            gainPanel.add(getGainDateLabel()[3], "w 30%, h 10!");
            gainPanel.add(getGainDateTagLabel()[4], "w 50!, h 10!");
            gainPanel.add(getGainDateLabel()[4], "w 30%, h 10!, wrap");
    		calPanel.add(gainPanel, "wrap");
    		
    		JPanel advGainPanel = new JPanel(new MigLayout("insets 5", "", ""));
    		advGainPanel.setBorder(BorderFactory.createTitledBorder(null, "Advanced Gain Calibration", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		advGainPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
    		advGainPanel.add(getAdvGainRadioButtons()[0], "spanx, h 20!, wrap");
            advGainPanel.add(getAdvGainRadioButtons()[1], "spanx, h 20!, wrap");
            advGainPanel.add(getAdvGainDateTagLabel()[1], "w 70!, h 10!");
            advGainPanel.add(getAdvGainDateLabel()[1], "w 30%, h 10!");
            advGainPanel.add(getAdvGainDateTagLabel()[2], "w 50!, h 10!");
            advGainPanel.add(getAdvGainDateLabel()[2], "w 30%, h 10!, wrap");
            advGainPanel.add(getAdvGainRadioButtons()[2], "spanx, h 20!, wrap");
            advGainPanel.add(getAdvGainDateTagLabel()[3], "w 70!, h 10!");
            advGainPanel.add(getAdvGainDateLabel()[3], "w 30%, h 10!");
            advGainPanel.add(getAdvGainDateTagLabel()[4], "w 50!, h 10!");
            advGainPanel.add(getAdvGainDateLabel()[4], "w 30%, h 10!, wrap");
    		calPanel.add(advGainPanel, "wrap");
    		
    		JPanel singlePanel = new JPanel(new MigLayout("insets 5", "", ""));
    		singlePanel.setBorder(BorderFactory.createTitledBorder(null, "Single Value Calibration", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		singlePanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
            singlePanel.add(getSingleRadioButtons()[0], "spanx, h 20!, wrap");
            singlePanel.add(getSingleRadioButtons()[1], "spanx, h 20!, wrap");
            singlePanel.add(getSingleDateTagLabel()[1], "w 70!, h 10!");
            singlePanel.add(getSingleDateLabel()[1], "w 30%, h 10!");
            singlePanel.add(getSingleDateTagLabel()[2], "w 50!, h 10!");
            singlePanel.add(getSingleDateLabel()[2], "w 30%, h 10!, wrap");
            singlePanel.add(getSingleRadioButtons()[2], "spanx, h 20!, wrap");
            singlePanel.add(getSingleDateTagLabel()[3], "w 70!, h 10!");
            singlePanel.add(getSingleDateLabel()[3], "w 30%, h 10!");
            singlePanel.add(getSingleDateTagLabel()[4], "w 50!, h 10!");
            singlePanel.add(getSingleDateLabel()[4], "w 30%, h 10!, wrap");
    		calPanel.add(singlePanel, "wrap");
    		
    		JPanel supplyPanel = new JPanel(new MigLayout("insets 5", "", ""));
    		supplyPanel.setBorder(BorderFactory.createTitledBorder(null, "Supply Calibration", TitledBorder.LEFT, TitledBorder.TOP,new Font("null", Font.BOLD,12), Color.BLUE));
    		supplyPanel.setLayout(new MigLayout("insets 10, hidemode 3", "", "top, align 50%"));
            supplyPanel.add(getSupplyRadioButtons()[0], "spanx, h 20!, wrap");
            supplyPanel.add(getSupplyRadioButtons()[1], "spanx, h 20!, wrap");
            supplyPanel.add(getSupplyRadioButtons()[2], "spanx, h 20!, wrap");
    		calPanel.add(supplyPanel, "wrap");
        }
    	return calPanel;
    }

    /**
     * As an instance field initializer, this listener is assigned before the constructor body
     * runs, so the radio buttons created during adaptGui always get a non-null listener. Any click
     * on any radio button recomputes the whole preview.
     */
    private final ActionListener radioButtonListener = 
        new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateCalibrationPreview();
            }
        };

    private JLabel[] powerDateLabel;
    private JLabel[] gainDateLabel;
    private JLabel[] singleDateLabel;
    private JLabel[] powerDateTagLabel;
    private JLabel[] singleDateTagLabel;
    private JLabel[] gainDateTagLabel;
    private JRadioButton[] supplyRadioButton;
    private JRadioButton[] powerMultiRadioButton;
    private JLabel[] powerMultiDateTagLabel;
    private JLabel[] powerMultiDateLabel;
    private JRadioButton[] advGainRadioButton;
    private JLabel[] advGainDateTagLabel;
    private JLabel[] advGainDateLabel;

    /**
     * Each radio getter builds its three buttons once, puts them in their own ButtonGroup so
     * exactly one stays selected, and attaches the shared preview listener.
     */
    private JRadioButton[] getPowerMultiRadioButtons() {
        if (powerMultiRadioButton==null) {
            powerMultiRadioButton = new JRadioButton[3];
            powerMultiRadioButton[0] = new JRadioButton("clear");
            powerMultiRadioButton[1] = new JRadioButton("new calibration");
            powerMultiRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
            // Preselecting the device option means a fresh tab previews the device's table
            // unchanged until autoSelectCalibration or the user picks otherwise.
            powerMultiRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : powerMultiRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return powerMultiRadioButton;
    }

    private JRadioButton[] getPowerRadioButtons() {
        if (powerRadioButton==null) {
            powerRadioButton = new JRadioButton[3];
            powerRadioButton[0] = new JRadioButton("clear");
            powerRadioButton[1] = new JRadioButton("new calibration");
            powerRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
            powerRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : powerRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return powerRadioButton;
    }

    private JRadioButton[] getGainRadioButtons() {
        if (gainRadioButton==null) {
            gainRadioButton = new JRadioButton[3];
            gainRadioButton[0] = new JRadioButton("clear");
            gainRadioButton[1] = new JRadioButton("new calibration");
            gainRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
            gainRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : gainRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return gainRadioButton;
    }

    private JRadioButton[] getAdvGainRadioButtons() {
        if (advGainRadioButton==null) {
        	advGainRadioButton = new JRadioButton[3];
        	advGainRadioButton[0] = new JRadioButton("clear");
        	advGainRadioButton[1] = new JRadioButton("new calibration");
        	advGainRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
        	advGainRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : advGainRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return advGainRadioButton;
    }

    private JRadioButton[] getSingleRadioButtons() {
        if (singleRadioButton==null) {
            singleRadioButton = new JRadioButton[3];
            singleRadioButton[0] = new JRadioButton("clear");
            singleRadioButton[1] = new JRadioButton("new calibration");
            singleRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
            singleRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : singleRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return singleRadioButton;
    }

    private JRadioButton[] getSupplyRadioButtons() {
        if (supplyRadioButton==null) {
            supplyRadioButton = new JRadioButton[3];
            supplyRadioButton[0] = new JRadioButton("clear");
            // For supply, index 1 means the default table set up by initSupplyCalibration, not new
            // measured data.
            supplyRadioButton[1] = new JRadioButton("default");
            supplyRadioButton[2] = new JRadioButton("device calibration (leave untouched)");
            supplyRadioButton[2].setSelected(true);
            ButtonGroup bg = new ButtonGroup();
            for (JRadioButton rb : supplyRadioButton) {
                bg.add(rb);
                rb.addActionListener(radioButtonListener);
            }
        }
        return supplyRadioButton;
    }

    private JLabel[] getSingleDateTagLabel() {
        if (singleDateTagLabel==null) {
            // The five slots line up with the date label arrays. Slots 0 and 2 hold empty text,
            // slot 1 captions the new creation date, and slots 3 and 4 caption the device creation
            // and write dates.
            singleDateTagLabel = new JLabel[5];
            singleDateTagLabel[0] = new JLabel("");
            singleDateTagLabel[1] = new JLabel("Created");
            singleDateTagLabel[2] = new JLabel("");
            singleDateTagLabel[3] = new JLabel("Created");
            singleDateTagLabel[4] = new JLabel("Written");
            for (JLabel lab : singleDateTagLabel) {
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f).deriveFont(Font.BOLD));
            }
        }
        return singleDateTagLabel;
    }

    private JLabel[] getGainDateTagLabel() {
        if (gainDateTagLabel==null) {
            gainDateTagLabel = new JLabel[5];
            gainDateTagLabel[0] = new JLabel("");
            gainDateTagLabel[1] = new JLabel("Created");
            gainDateTagLabel[2] = new JLabel("");
            gainDateTagLabel[3] = new JLabel("Created");
            gainDateTagLabel[4] = new JLabel("Written");
            for (JLabel lab : gainDateTagLabel) {
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f).deriveFont(Font.BOLD));
            }
        }
        return gainDateTagLabel;
    }
    
    private JLabel[] getAdvGainDateTagLabel() {
        if (advGainDateTagLabel==null) {
        	advGainDateTagLabel = new JLabel[5];
        	advGainDateTagLabel[0] = new JLabel("");
        	advGainDateTagLabel[1] = new JLabel("Created");
        	advGainDateTagLabel[2] = new JLabel("");
        	advGainDateTagLabel[3] = new JLabel("Created");
        	advGainDateTagLabel[4] = new JLabel("Written");
            for (JLabel lab : advGainDateTagLabel) {
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f).deriveFont(Font.BOLD));
            }
        }
        return advGainDateTagLabel;
    }

    private JLabel[] getPowerMultiDateTagLabel() {
        if (powerMultiDateTagLabel==null) {
            powerMultiDateTagLabel = new JLabel[5];
            powerMultiDateTagLabel[0] = new JLabel("");
            powerMultiDateTagLabel[1] = new JLabel("Created");
            powerMultiDateTagLabel[2] = new JLabel("");
            powerMultiDateTagLabel[3] = new JLabel("Created");
            powerMultiDateTagLabel[4] = new JLabel("Written");
            for (JLabel lab : powerMultiDateTagLabel) {
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f).deriveFont(Font.BOLD));
            }
        }
        return powerMultiDateTagLabel;
    }

    private JLabel[] getPowerDateTagLabel() {
        if (powerDateTagLabel==null) {
            powerDateTagLabel = new JLabel[5];
            powerDateTagLabel[0] = new JLabel("");
            powerDateTagLabel[1] = new JLabel("Created");
            powerDateTagLabel[2] = new JLabel("");
            powerDateTagLabel[3] = new JLabel("Created");
            powerDateTagLabel[4] = new JLabel("Written");
            for (JLabel lab : powerDateTagLabel) {
                lab.setHorizontalAlignment(SwingConstants.RIGHT);
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f).deriveFont(Font.BOLD));
            }
        }
        return powerDateTagLabel;
    }

    /**
     * The five slots start as "-" where updateCalibrationPreview later writes a date (1, 3, 4) and
     * stay blank at 0 and 2.
     */
    private JLabel[] getPowerMultiDateLabel() {
        if (powerMultiDateLabel==null) {
            powerMultiDateLabel = new JLabel[5];
            powerMultiDateLabel[0] = new JLabel("");
            powerMultiDateLabel[1] = new JLabel("-");
            powerMultiDateLabel[2] = new JLabel("");
            powerMultiDateLabel[3] = new JLabel("-");
            powerMultiDateLabel[4] = new JLabel("-");
            for (JLabel lab : powerMultiDateLabel) {
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f));
            }
        }
        return powerMultiDateLabel;
    }

    private JLabel[] getPowerDateLabel() {
        if (powerDateLabel==null) {
            powerDateLabel = new JLabel[5];
            powerDateLabel[0] = new JLabel("");
            powerDateLabel[1] = new JLabel("-");
            powerDateLabel[2] = new JLabel("");
            powerDateLabel[3] = new JLabel("-");
            powerDateLabel[4] = new JLabel("-");
            for (JLabel lab : powerDateLabel) {
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f));
            }
        }
        return powerDateLabel;
    }

    private JLabel[] getGainDateLabel() {
        if (gainDateLabel==null) {
            gainDateLabel = new JLabel[5];
            gainDateLabel[0] = new JLabel("");
            gainDateLabel[1] = new JLabel("-");
            gainDateLabel[2] = new JLabel("");
            gainDateLabel[3] = new JLabel("-");
            gainDateLabel[4] = new JLabel("-");
            for (JLabel lab : gainDateLabel) {
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f));
            }
        }
        return gainDateLabel;
    }
    
    private JLabel[] getAdvGainDateLabel() {
        if (advGainDateLabel==null) {
        	advGainDateLabel = new JLabel[5];
        	advGainDateLabel[0] = new JLabel("");
        	advGainDateLabel[1] = new JLabel("-");
        	advGainDateLabel[2] = new JLabel("");
        	advGainDateLabel[3] = new JLabel("-");
        	advGainDateLabel[4] = new JLabel("-");
            for (JLabel lab : advGainDateLabel) {
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f));
            }
        }
        return advGainDateLabel;
    }

    private JLabel[] getSingleDateLabel() {
        if (singleDateLabel==null) {
            singleDateLabel = new JLabel[5];
            singleDateLabel[0] = new JLabel("");
            singleDateLabel[1] = new JLabel("-");
            singleDateLabel[2] = new JLabel("");
            singleDateLabel[3] = new JLabel("-");
            singleDateLabel[4] = new JLabel("-");
            for (JLabel lab : singleDateLabel) {
                lab.setForeground(Color.GRAY);
                lab.setFont(lab.getFont().deriveFont(10f));
            }
        }
        return singleDateLabel;
    }


    // the reference measurement is not used here
    @Override
    public void setRefMeasurement(RefMeas refMeas) {}
    
	/**
	 * Measurements are stopped before the tab reads calibration data. setSelected inside
	 * autoSelectCalibration does not fire the radio buttons' action listeners, so a second preview
	 * is needed for the automatic choices to show.
	 */
	public void enterPanel() {
		ThreadManager.stopAllMeasurements();
		updateCalibrationPreview();
		// This overwrites any radio choices the user made earlier, on every entry to the tab and
		// after every file load.
		autoSelectCalibration();
        updateCalibrationPreview();
        ConfigManager.refreshButtonText(false);
	}

	/**
	 * Saving the plot is delegated to the panel returned by getPlotPanel.
	 */
	@Override
	public void userSavePlotToFile() {
		getPlotPanel().userSavePlotToFile();
	}

}
