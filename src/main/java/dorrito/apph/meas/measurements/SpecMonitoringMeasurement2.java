/*
 * Runs a repeating spectrum sweep on the instrument over SCPI and publishes each trace to
 * SpecManager2. The private map caches the settings last sent to the device. configureMeasurement
 * resends the settings only when they differ from that cache, and it is the only caller that
 * updates the cache. Checks made with update=false during a sweep can therefore detect a change
 * without recording it, which ends the sweep and forces a resend on the next pass. Device access
 * is serialized by SpecManager2's communication semaphore, and the GUI stays disabled until the
 * final cleanup.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager2;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.calibration.SpecMonitoringCalibrator;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SpecMonitoringMeasurement2 extends Measurement {

  /**
   * Last applied value per setting key, always boxed as Double. While empty, every setting counts
   * as changed, so the first pass configures everything.
   */
  private final Map<String, Object> map = new HashMap<>();

  public SpecMonitoringMeasurement2(MeasurementCommunication comm) {
    super(comm);
  }

  @Override
  public boolean frequencySearchEnabled() {
    return false;
  }

  @Override
  public void periodicFrequencyCheck() {
    //not needed
  }

  private boolean configureMeasurement() {
    // Passing true stores the current values, so later checks with false return false until a
    // SpecManager2 field changes again.
    boolean reconfigure = checkConfiguration(true);
    if (reconfigure) {
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_FREQSTART.addParameter(String.format("%.3f", SpecManager2.startFrequency)));
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_FREQSTOP.addParameter(String.format("%.3f", SpecManager2.stopFrequency)));
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_RBW_AUTO.addParameter(SpecManager2.autoRBW ? "ON" : "OFF"));
      if (!SpecManager2.autoRBW) {
        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_RBW.addParameter(String.format("%.3f", SpecManager2.rbw)));
      }
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_REFERENCELEVEL.addParameter(String.format("%.3f", SpecManager2.referenceLevel)));
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_ITERATIONS.addParameter(String.format("%d", SpecManager2.iterations)));
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_POINTS.addParameter(String.format("%d", SpecManager2.points)));
    }
    return reconfigure;
  }
  
  private boolean checkSingleSpecDouble(String name, double value, boolean update) {
    // Every value put in the map is a boxed double, with the ints and the boolean widened or
    // encoded first, so the cast holds. Equality is exact, so any difference counts as a change.
    if (map.containsKey(name) && value == (double) (Double) map.get(name)) {
      return false;
    } else {
      if (update) {
        map.put(name, value);
      }
      return true;
    }
  }

  private boolean checkConfiguration(boolean update) {
    boolean b = false;
    // The compound |= always evaluates its right side, so every key is checked and, when update is
    // true, stored even after an earlier key already differed.
    b |= checkSingleSpecDouble("FREQSTART", SpecManager2.startFrequency, update);
    b |= checkSingleSpecDouble("FREQSTOP", SpecManager2.stopFrequency, update);
    b |= checkSingleSpecDouble("RBW", SpecManager2.rbw, update);
    // The boolean is stored as 1.0 or 0.0 so it fits the double-only cache.
    b |= checkSingleSpecDouble("RBW_AUTO", SpecManager2.autoRBW ? 1.0 : 0.0, update);
    b |= checkSingleSpecDouble("REFERENCELEVEL", SpecManager2.referenceLevel, update);
    b |= checkSingleSpecDouble("ITERATIONS", SpecManager2.iterations, update);
    b |= checkSingleSpecDouble("POINTS", SpecManager2.points, update);
    return b;
  }

  /**
   * Replaces each non-finite level (NaN or infinity) in the new trace, in place, with the old
   * level at the same index. For example, new [-50, NaN, -48] and old [-51, -49, -47] give [-50,
   * -49, -48]. Frequencies are untouched.
   */
  private double[][] mergeIn(double[][] trace, double[][] old) {
    if (old == null) {
      return trace;
    }
    //an old trace shorter than the current one is not merged
    int len = trace[1].length;
    // An old trace longer than the new one is fine, since only the first len entries are read.
    if (old[1].length < len) {
      return trace;
    }
    for (int i = 0; i < len; i++) {
      if (!Double.isFinite(trace[1][i])) {
        trace[1][i] = old[1][i];
      }
    }
    return trace;
  }

  private double[][] readSpectrumData() {

    double[][] spectrum = new double[2][];

    double[] frequency_raw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_SPEC_RESULT_FREQUENCY_LIST);
    if (frequency_raw == null) {
      return null;
    }
    
    double[] frequency = new double[frequency_raw.length];
    for (int i=0; i<frequency_raw.length; ++i) {
      // Device frequencies are offsets from the start frequency, so a start of 100.0 and a raw
      // value of 0.5 give 100.5.
      frequency[i] = SpecManager2.startFrequency + frequency_raw[i];
    }
    spectrum[0] = frequency;

    double[] spectrum_raw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_SPEC_RESULT_SPECTRUM_LIST);
    if (spectrum_raw == null) {
      return null;
    }
    spectrum[1] = spectrum_raw;

    // For firmware below 0.4.172, calibration is applied here. Newer firmware data is returned as
    // read.
    if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.172")) {
      SpecMonitoringCalibrator.calibrateSpectrum(spectrum, null);
    }
    return spectrum;
  }

  //main function
  @Override
  public void measureFull(boolean calibration) {
    TimeManager.startTimer();
    try {

      //step 0, disable gui
      ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

      ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);

      //run measurement loop
      double[][] old = null;
      // old survives across outer passes, so gaps can be filled from a trace taken under earlier
      // settings when its length allows.
      do {
        // step 1, check input parameters and (re)configure if needed
        configureMeasurement();

        //step 2, enter communication
        if (SpecManager2.SEMAPHORE_COMMUNICATION.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
          // The try sits inside the acquire check, so release runs only after a successful
          // acquire. If the 1000 ms timeout passes, this pass skips the sweep.
          try {
            //clear device errors
            ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString();

            //step 3, start iteration
            ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TRIG_INIT);

            //waits with sequential measurement mode waiting for success and 500ms timeout
            int iterations_done = 0;
            // Stops once the device reports enough iterations or once settings change mid-sweep.
            while (iterations_done < SpecManager2.iterations && !checkConfiguration(false)) {

              //busy wait until the next iteration is done or an error occurs
              String error_done;
              // Polls about once a second. A null reply or one starting with -393416, means keep
              // waiting.
              do {
                //query all error and wait for iteration done or error
                ThreadManager.sleepMs(1000);
                ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_SPEC_WAIT.addParameter("NEXT,500"));
                error_done = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString();

                //check stop signal
                if (checkStopMeasurement(false)) {
                  // Returning skips the DONE message at the end, but both finally blocks still
                  // release the semaphore, abort and re-enable the GUI.
                  return;
                }
              } while (error_done == null || error_done.startsWith("-393416,"));

              // Any reply not starting with 0, is treated as an error. If the stop check then
              // reports no stop, the loop goes on and reads data.
              if (!error_done.startsWith("0,")) {
                Log.w("SYST:ERR:ALL: Errors found. Stop Measurement: " + error_done);
                ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.NONE);

                //stop any activity
                parent.stopMeasurement();
                if (checkStopMeasurement(false)) {
                  return;
                }
              }

              //step5 read spectrum data
              iterations_done = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_RESULT_ITERATIONS).asInteger(-1);

              //in case of autoRBW update displayed value
              if (SpecManager2.autoRBW) {
                // Falls back to the current value if the reply cannot be parsed. The RBW cache
                // entry is compared against this field, so a differing reading counts as a
                // settings change at the next check.
                SpecManager2.rbw = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_RBW).asDouble(SpecManager2.rbw);
                SpecManager2.refreshRBWFromConfig();
              }

              //read and update data
              double[][] trace = readSpectrumData();
              // A failed read of either list ends the whole measurement.
              if (trace == null || trace[0] == null || checkStopMeasurement(false)) {
                return;
              }

              //merge and store result to static variable and update plot
              trace = mergeIn(trace, old);
              SpecManager2.setSpectrumTrace(trace);
              // The next merge fills its gaps from this already merged trace.
              old = trace;
            }
            ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
          } finally {
            SpecManager2.SEMAPHORE_COMMUNICATION.release();
          }
        }

        // Clears the displayed trace after a settings change because it belongs to the old
        // settings.
        if (checkConfiguration(false)) {
          SpecManager2.setSpectrumTrace(null);
        }
        
      } while (!checkStopMeasurement(true));
    } catch (Exception e) {
      // The exception is logged and swallowed, so the DONE message below is still printed.
      Log.exception(e);
    } finally {
      ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
      ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
    }
    ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());
  }
}
