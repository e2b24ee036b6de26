package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import java.util.ArrayList;

public class CalGainMeasurement extends Measurement {

	public enum eFreqState {
		LOCKED, UNLOCKED, NO_FREQ
	}

	private static final String XLABEL = "Frequency";
	private static final String YLABEL = "SSB Phase Noise";
	protected static final boolean AD_BOARD_1B = false;
	private static APAxes timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN,null,null);

	/* initial range estimation */
	protected double lockedVTuneA=-100;
	protected double lockedVTuneB=-100;
	
	/* collected frequency axis */
	private final ArrayList<double[]> freqTraceList = new ArrayList<>();
	private final long freqTraceStart;
	public eFreqState currentLockState = eFreqState.NO_FREQ;

	/* Universal Gain Measurement */
	protected boolean adjustgainneeded=true;
	public static final String extPreString="extcal";
	public static final String intPreString="intcal";
	public static final String amPreString="amcal";
	public static final String bbPreString="bbcal";
	private static String intDefString = "";
	double Rfilter=4700;
	

	public CalGainMeasurement(MeasurementCommunication _parent) {
		super(_parent);
		// Start time of the collected frequency traces, in milliseconds.
		freqTraceStart = System.currentTimeMillis();
	}

	@Override
	public void measureFull(boolean baseProcess){
		// Without a connection nothing is measured and the calibration flag is left untouched.
		if(!ConnectionManager.isConnected()){
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
			return;
		}
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Log.d("Measure: %s",CalibManager.gainMeasurementMode);

		try {
			//don't disable any calibration during certificate measurement
			if (!CalibManager.certificateMeasurement) CalibManager.disableCalibration = true;
			switch(CalibManager.gainMeasurementMode) {
			case EXTERNAL:
				measureExtCal(baseProcess);
				break;
			case INTERNAL:
				// Cleared before each internal run because the field is static and shared by all
				// instances.
				intDefString = "";
				// The reference is switched to normal mode before the internal calibration starts.
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.REF_MODE, "NORM");
				measureIntCal_newCal(baseProcess);
				break;
			case AM:
				measureAMCal(baseProcess);
				break;
			case BB:
				measureBBCal(baseProcess);
				break;
			// Unknown modes do nothing, but the finally still resets the flag.
			default:
				break;
			}
			
		}
		finally {
			// Runs on every exit, including early exceptions from any mode, so calibration is
			// never left disabled after a measurement; note this also clears the flag during
			// certificate measurements.
			CalibManager.disableCalibration = false;
		}

	}
	

	

}
