/*
 * Runs as a thread a command loop over the Windows named pipe. It reads text lines: "start" runs
 * one measurement and writes SUCCESS or FAILED back, "supply" toggles the supply on both boards,
 * "clearplot" clears the plots, and any other line gets UNKNOWN. If the pipe cannot be opened, it
 * shows a dialog and simulates a single "start" before stopping. startMeasurement works with
 * ThreadManager through static flags: it blocks periodic measurements, stops any running one,
 * starts a new one and reads measurementSuccessFul once it has finished.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;
import dorrito.apph.security.OSUtil;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

/** Implementation of the Window's Named Pipes feature.
 * Connects to the pipe \\.\pipe\ap_pipe; if that fails, runs in simulation mode.
 * */
public class NamedPipe implements Runnable {
    /**
     * Used as a raw prefix to "plot.csv", so it needs a trailing separator; "out/" gives
     * "out/plot.csv".
     */
    private final String outputPath;
    /**
     * Checked once per loop pass, so a thread blocked in readLine only stops after the next line
     * arrives.
     */
    private boolean stopLoop = false;
    /**
     * This class only resets it to false; startMeasurement reads it as the result once the
     * measurement has stopped running.
     */
    public static boolean measurementSuccessFul = false;
    /** true while the pipe loop is running */
    public static boolean PIPE_ACTIVE = false;

    public NamedPipe(String outputPath){
        this.outputPath = outputPath;
    }
    private void sleepMs(int time) {
        try { Thread.sleep(time); } catch (InterruptedException e) {}
    }
    private int startMeasurement() {
        try {
            measurementSuccessFul = false;
            ThreadManager.periodicMeasurementsBlocked = true;
            ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
            while(ThreadManager.isMeasurementRunning()) sleepMs(200);
            ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
            // The pause gives the started measurement time to show as running; otherwise the wait
            // loop below could return before it begins.
            sleepMs(500);
            while(ThreadManager.isMeasurementRunning()) sleepMs(100);
            if (!measurementSuccessFul){
                Log.d("Measurement not successful");
                return -1;
            }
            Log.d("Measurement successful");

            // After a success, the trace is imported, selected, saved as CSV and removed, with
            // short sleeps between the steps.
            ConfigManager.importTraceToPlots();
            ThreadManager.sleepMs(20);
            ConfigManager.selectFirstTrace();
            ThreadManager.sleepMs(10);

            String file = findNotExistingFile(outputPath);
            ConfigManager.savePlotToCSV(file);
            Log.d("saving at %s", file);

            ThreadManager.sleepMs(10);
            ConfigManager.removeFirstTrace();
            return 0;
        }finally {
            // Periodic measurements are unblocked on every exit, including early returns and
            // exceptions.
            ThreadManager.periodicMeasurementsBlocked = false;
        }
    }
    /**
     * Always returns the same path for a given prefix.
     */
    private String findNotExistingFile(String outputPath) {
        return String.format("%splot.csv", outputPath);
    }
    public void stopLoop() {
        this.stopLoop = true;
    }

    /**
     * Static, so it is shared by every instance and by any later run.
     */
    private static boolean SIMULATE = false;

    @Override
    public void run(){
        try{
            PIPE_ACTIVE = true;
            RandomAccessFile pipe = null;
            try{
                // Named pipes of this form exist only on Windows; elsewhere "rwd" would create a
                // plain file of that name in the working directory.
                if (!OSUtil.isWindows())
                    throw new FileNotFoundException("\\\\.\\pipe\\ap_pipe");
                // "rwd" opens the pipe for reading and writing with synchronous writes of content.
                pipe = new RandomAccessFile("\\\\.\\pipe\\ap_pipe", "rwd");
                SIMULATE = false;
            }catch (Exception e1) {
                JOptionPane.showMessageDialog(Gui.gui, "Unable to connect to Pipe. Please initialize Pipe before starting the GUI in \"-p\" mode.\nRunning GUI in Pipe simulation mode.", "Error connecting to Pipe.", JOptionPane.ERROR_MESSAGE);
                SIMULATE = true;
            }
            String recvData;
            int err = 0;
            boolean suppOn = false;
            while (!stopLoop){
                try {
                    if (SIMULATE){
                        recvData = "start";
                    }else{
                        // Returns null when the pipe closes; the loop then ends.
                        recvData = pipe.readLine();
                        if (recvData == null) {
                            Log.d("PIPE: closed");
                            break;
                        }
                    }

                    Log.d("PIPE: recvData = " + recvData.toString());
                    // The match ignores case but not whitespace, so " start" takes the UNKNOWN
                    // branch.
                    if (recvData.equalsIgnoreCase("start")) {
                        err = startMeasurement();
                        if (err == 0){
                            Log.d("SUCCESS");
                        }else{
                            Log.d("FAILED");
                        }
                        if (SIMULATE){
                            // Simulation always reads "start", so the loop stops after one run
                            // instead of measuring forever.
                            stopLoop = true;
                        }else {
                            if (err == 0) {
                                pipe.writeBytes("SUCCESS\n");
                            } else {
                                pipe.writeBytes("FAILED\n");
                            }
                        }
                    }else if(recvData.equalsIgnoreCase("supply")){
                        // The supply state is held only in this run and starts off, so the first
                        // "supply" sends ON.
                        suppOn = !suppOn;
                        Log.d("SUPPLY -> %s",(suppOn)?"ON":"OFF");
                        ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.ENABLE_SUPP, (suppOn)?"ON":"OFF");
                    }else if(recvData.equalsIgnoreCase("clearplot")){
                        ConfigManager.clearPlots();
                        Log.d("CLEARPLOT");
                    }else{
                        Log.d("UNKNOWN");
                        if (!SIMULATE) {
                            pipe.writeBytes("UNKNOWN\n");
                        }
                    }
                }catch (Exception e){
                    // An error in one command is logged and the loop continues with the next line.
                    Log.exception(e);
                }
            }
            // In simulation the pipe is null, so it is closed only when it was really opened.
            if (!SIMULATE) {
                pipe.close();
            }
        }catch(Exception e){
            Log.exception(e);
        }finally{
            PIPE_ACTIVE = false;
        }
    }
}
