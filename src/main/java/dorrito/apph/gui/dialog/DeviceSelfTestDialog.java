/*
 * Runs a device self-test from a modal dialog and keeps a text log that the user can save to a
 * file. The constructor places the components at fixed positions and shows the dialog, blocking
 * until it closes. Start launches a SwingWorker whose doInBackground queries the device on a
 * worker thread and stores a code in testResult. Its done method then turns that code into a log
 * line on the event thread and re-enables the buttons. Save asks for a file through userSaveFile
 * and writes the log text, Cancel disposes the dialog, and worker progress reaches the bar through
 * propertyChange.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.FileManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileSystemView;

import org.jfree.ui.FilesystemFilter;

public class DeviceSelfTestDialog extends JDialog implements ActionListener, PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    private final JFrame parentFrame;

    private final JButton startSelfTestButton;
    private final JButton saveSelfTestButton;
    private final JButton cancelSelfTestButton;

    private final JProgressBar progressBar;

    private final JTextArea textSelfTestLog;
    private final JScrollPane scrollTextSelfTest;

    /**
     * Upper end of the bar's range; the setProgress(100) call in done fills it completely.
     */
    private static final int PROGRESSBAR_MAX_VALUE = 100;

    /**
     * The negative codes other than TEST_RESULT_DEFAULT are set only by doInBackground's own
     * checks; OK and TEST_ERROR can come only from the parsed device reply.
     */
    private static final int TEST_RESULT_DEFAULT = -1;
    private static final int TEST_RESULT_OK = 0;
    private static final int TEST_RESULT_ERROR_TEST_ERROR = 1;
    private static final int TEST_RESULT_ERROR_NO_DEVICE_CONNECTED = -2;
    private static final int TEST_RESULT_ERROR_OLD_FIRMWARE = -3;
    private static final int TEST_RESULT_ERROR_TIMEOUT = -4;

    /**
     * Written on the worker thread in doInBackground and read on the event thread in done, which
     * SwingWorker runs after doInBackground returns.
     */
    private int testResult;

    private final int selfTestDelayMs;
    private final int selfTestSCPITimeoutMs;

    /**
     * Reused for every timestamp: the log lines and the default save file name.
     */
    private LocalDateTime localDateTime;

    /**
     * Static, so the last chosen folder carries over to later dialogs; it starts at the user's
     * home directory.
     */
    private static File lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();

    /**
     * A fresh task is created for each Start press because a SwingWorker runs only once.
     */
    private DeviceSelfTestTask deviceSelfTestTask;

    public DeviceSelfTestDialog(JFrame parentFrame, int selfTestDelayMs, int selfTestSCPITimeoutMs) {
        super(parentFrame, Lang.get(Str.DIALOG_DEVICE_SELF_TEST_TITLE), true);
        DialogHelper.installEscapeToCloseDialog(this);
        this.parentFrame = parentFrame;

        // start self-test
        startSelfTestButton = new JButton("Start Test");
        startSelfTestButton.setActionCommand("start");
        startSelfTestButton.addActionListener(this);
        startSelfTestButton.setBounds(16, 48, 144, 32);
        // save self-test log
        saveSelfTestButton = new JButton("Save Test");
        saveSelfTestButton.setActionCommand("save");
        saveSelfTestButton.addActionListener(this);
        saveSelfTestButton.setBounds(176, 48, 144, 32);
        // Save stays off until a test has finished, since done is what enables it.
        saveSelfTestButton.setEnabled(false);
        // cancel self-test
        cancelSelfTestButton = new JButton("Cancel");
        cancelSelfTestButton.setActionCommand("cancel");
        cancelSelfTestButton.addActionListener(this);
        cancelSelfTestButton.setBounds(336, 48, 144, 32);

        // progress bar
        progressBar = new JProgressBar(0, PROGRESSBAR_MAX_VALUE);
        progressBar.setBounds(16, 16, 464, 16);
        progressBar.setStringPainted(true);
        progressBar.setValue(0);
        progressBar.setVisible(true);

        // text area for log
        textSelfTestLog = new JTextArea(5, 20);
        textSelfTestLog.setText("APPH Device Self-Test Log\n");
        textSelfTestLog.append("--------------------------------------------------------------------------------\n");
        textSelfTestLog.setEditable(false);
        textSelfTestLog.setBounds(16, 96, 464, 168);
        // The scroll pane gets the same bounds as the text area; under the null layout only the
        // pane's bounds place it on the dialog.
        scrollTextSelfTest = new JScrollPane(textSelfTestLog, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollTextSelfTest.setVisible(true);
        scrollTextSelfTest.setBounds(16, 96, 464, 168);

        // set before the modal dialog is shown, since showing it blocks
        this.selfTestDelayMs = selfTestDelayMs;
        this.selfTestSCPITimeoutMs = selfTestSCPITimeoutMs;

        testResult = TEST_RESULT_DEFAULT;

        this.setSize(512, 320);
        // Null layout, so each component's setBounds sets its position and size.
        this.setLayout(null);
        this.add(progressBar);
        this.add(startSelfTestButton);
        this.add(saveSelfTestButton);
        this.add(cancelSelfTestButton);
        this.add(scrollTextSelfTest);
        this.setLocationRelativeTo(this.parentFrame);
        // The dialog is modal, so this call blocks the constructor's caller until the dialog is
        // hidden or disposed.
        this.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        // Start disables itself and Save, so no second test and no save of a partial log can begin
        // until done re-enables them.
        if (evt.getSource() == startSelfTestButton) {
            startSelfTestButton.setEnabled(false);
            saveSelfTestButton.setEnabled(false);
            // Indeterminate while the single query runs, since the worker reports no intermediate
            // progress.
            progressBar.setIndeterminate(true);
            localDateTime = LocalDateTime.now();
            textSelfTestLog.append(localDateTime.toString() + " Device self-test started\n");
            deviceSelfTestTask = new DeviceSelfTestTask();
            deviceSelfTestTask.addPropertyChangeListener(this);
            deviceSelfTestTask.execute();
        }

        if (evt.getSource() == saveSelfTestButton) {
            localDateTime = LocalDateTime.now();
            // The default name is Device-Self-Test_ followed by the current time as
            // year-month-day_hour-minute-second, and only the LOG extension is offered.
            File file = userSaveFile("Save Device Self-Test",
                    "Device-Self-Test_" +
                            localDateTime.format(DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss")),
                    FileManager.FileExtension.LOG);
            // Null means the user cancelled the chooser, so nothing is written.
            if (file == null) {
                return;
            }
            String path = file.getPath();
            BufferedWriter bw;
            try {
                bw = new BufferedWriter(new FileWriter(path));
                bw.write(textSelfTestLog.getText());
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (evt.getSource() == cancelSelfTestButton) {
            // dispose ends the modal wait and returns control to the constructor's caller.
            this.dispose();
        }

    }

    /**
     * Invoked when task's progress property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // Property values arrive as Integer and are unboxed for the bar.
            int progress = (int) evt.getNewValue();
            progressBar.setValue(progress);
        }

    }

    /**
     * Opens a {@code JFileChooser} dialog asking the user to save to file.
     * 
     * @param windowTitle
     *            Title of the dialog as a {@code String}
     * @param fileTitle
     *            Name of the file as a {@code String}
     * @param extensions
     *            Allowed file extensions
     * @return
     *         File to save to, or {@code null} if the user cancelled
     */
    private File userSaveFile(String windowTitle, String fileTitle, FileManager.FileExtension... extensions) {

        if (lastSaveLocation == null) {
            lastSaveLocation = FileSystemView.getFileSystemView().getHomeDirectory();
        }

        JFileChooser fc = new JFileChooser(lastSaveLocation);
        // An all-files filter appears only when no extension is given.
        fc.setAcceptAllFileFilterUsed(extensions.length == 0);

        for (FileManager.FileExtension ext : extensions) {
            fc.addChoosableFileFilter(new FilesystemFilter(ext.extension, ext.description));
        }

        fc.setDialogTitle(windowTitle);

        fc.setSelectedFile(new File(lastSaveLocation.getAbsolutePath() + File.separator + fileTitle));

        if (fc.showSaveDialog(parentFrame) != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File file = fc.getSelectedFile();

        // The chosen filter's description decides the extension: the first extension whose text it
        // contains is appended to the path, unless the path already ends with it.
        String f = fc.getFileFilter().getDescription();

        for (FileManager.FileExtension ext : extensions) {
            if (f.contains(ext.extension)) {
                if (!file.getAbsolutePath().endsWith(ext.extension)) {
                    file = new File(file.getAbsolutePath() + ext.extension);
                }
                break;
            }
        }

        // Declining to overwrite reopens the chooser by recursion, and a cancel there returns
        // null; accepting deletes the old file so the block below recreates it empty.
        if (file.exists()) {
            if (JOptionPane.showConfirmDialog(Gui.gui, "File already exists. Overwrite file?",
                    "Overwrite?",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.YES_OPTION) {

                file = userSaveFile(windowTitle, fileTitle, extensions);
                if (file == null) {
                    return null;
                }
            } else {
                file.delete();
            }
        }

        // Creates any missing parent folders and an empty file; an IOException is logged and the
        // file is still returned.
        if (!file.exists()) {
            // make sure parent structure exists
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.exception(e);
            }
        }

        // Remembered for the next chooser, in this dialog or any later one.
        lastSaveLocation = file.getParentFile();

        return file;

    }

    /**
     * Device self-test background task.
     */
    class DeviceSelfTestTask extends SwingWorker<Void, Integer> {

        /**
         * Main task.
         */
        @Override
        protected Void doInBackground() throws Exception {
            // Resets the bar to 0 through propertyChange before the test starts.
            setProgress(0);
            String result;

            // check if self-test possible
            if (!ConnectionHandler.isConnected())
            {
                testResult = TEST_RESULT_ERROR_NO_DEVICE_CONNECTED;

            }
            else if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.25"))
            {

                try {
                    // Waits the configured delay before querying; an interrupt is printed and the
                    // query still proceeds.
                    Thread.sleep(selfTestDelayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The query carries its own timeout, set from the constructor argument.
                result = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE,
                        SCPI.QRY_SELF_TEST.setTimeout(selfTestSCPITimeoutMs)).asString();


                // A null reply, or one starting with the prefix checked here, is recorded as a
                // timeout; any other reply goes to Helper.str2Int with TEST_RESULT_DEFAULT as the
                // fallback argument.
                if (result == null || result.startsWith("-393416,")) {
                    testResult = TEST_RESULT_ERROR_TIMEOUT;
                } else {
                    testResult = Helper.str2Int(result, TEST_RESULT_DEFAULT);
                }

            } else {
                testResult = TEST_RESULT_ERROR_OLD_FIRMWARE;
            }

            return null;

        }

        /**
         * Executed on EDT when task completes or is cancelled.
         */
        @Override
        protected void done() {
            // Runs on the event thread, so it may update components directly.
            startSelfTestButton.setEnabled(true);
            saveSelfTestButton.setEnabled(true);
            progressBar.setIndeterminate(false);
            // Jumps the bar to 100 through propertyChange now that indeterminate mode is off.
            setProgress(100);
            String displayResult = "";
            // Maps the code to a log line; for example, a parsed reply of 2 matches no case and
            // logs the default message.
            switch (testResult) {
                case TEST_RESULT_ERROR_NO_DEVICE_CONNECTED:
                    displayResult = "ERROR: no device connected\n";
                    break;
                case TEST_RESULT_ERROR_OLD_FIRMWARE:
                    displayResult = "ERROR: old firmware\n";
                    break;
                case TEST_RESULT_OK:
                    displayResult = "All device self-tests passed\n";
                    break;
                case TEST_RESULT_ERROR_TEST_ERROR:
                    displayResult = "ERROR: device self-test failed\n";
                    break;
                case TEST_RESULT_ERROR_TIMEOUT:
                    displayResult = "ERROR: communication timeout, no response from device\n";
                    break;
                default:
                    displayResult = "DEFAULT: undefined behaviour\n";
            }
            // Writes two timestamped lines: the result, then a completion marker.
            localDateTime = LocalDateTime.now();
            textSelfTestLog.append(localDateTime.toString() + " ");
            textSelfTestLog.append(displayResult);
            localDateTime = LocalDateTime.now();
            textSelfTestLog.append(localDateTime.toString() + " ");
            textSelfTestLog.append("Device self-test completed\n");
        }
    }

}
