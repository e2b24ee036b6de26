/*
 * Operations a calibration tab offers to the code driving it: residual mode, beat data in and out,
 * phase error and threshold, gain and path values, markers, measurement status and
 * gain-calibration generation.
 */
package dorrito.apph.gui.tabs;

public interface CalTabInterface {

	AdditivePhNTab.ResidualMode getMode();
	
	void refreshBeat(double[][] beatArray);

	void setPhaseError(double phaseError, double scale, boolean fully_calibrated, boolean auto);

	void refreshPhaseThreshold();

	void signalMeasurementStatus(boolean running);

	double[][] getBeatFromTextField();

	void setGain(double gain);

	void setPath(double path);

	void setDefaultMarker();

	void generateGainCalibration();

	void generateNewGainCalibration();
	
}
