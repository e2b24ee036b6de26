package dorrito.apph.config.manager;

import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.meas.measurements.AdditivePhnMeasurement;

import org.jfree.data.Range;

/**
 * Globale Verwaltung f&uuml;r die Residual-Messung.
 *
 * @see AdditivePhNTab
 */
public class CalibManager
{

	/**
	 * Ausgew&auml;hlte Messung f&uuml;r Zertifikat.
	 */
	public static final int MEAS_ALL = 0;
	public static final int MEAS_POW = 1;
	public static final int MEAS_RFSENS = 2;

	private static AdditivePhNTab additiveTab;
	private static AdditivePhnMeasurement meas;

	public static boolean certificateMeasurement;

	/**
	 * Verst&auml;rkungsfaktor f&uuml;r beide Signalpf&auml;de bei Log-Messung.
	 */
	public static double useGain;
	/**
	 * Ausgew&auml;hlte Pfadbandbreite bei Log-Messung.
	 */
	public static double usePath;
	/**
	 * Aktivierungshochpass.
	 */
	public static boolean useHighPass;

	/**
	 * Welche PhaseShifterMode zu verwenden ist.
	 */
	public static PhaseShifter phaseshiftMode;

	/**
	 * Bandbreite des analogen Phasenschifters.
	 */
	public static Range analogTuneRange = new Range(0, 1);
	/**
	 * Whether to enable the frequency search.
	 */
	public static boolean additiveEnableFreqSearch;
	/**
	 * Ausgew&auml;hlte Zertifikats-Messung.
	 */
	private static int certificateMeasurementSelection;

	/**
	 * Disable automatic calibrations.
	 */
	public static boolean disableCalibration;

	/** Calibration frequency = frequency of static calibration reference. */
	public static double calibrationFrequency = 100E6;
	/** Power Level der Calibration Source. */
	public static double calibrationPowerLevel = 8.0;

	/** When true, a preamplifier is used. */
	public static boolean preampActivated = false;

	/**
	 * Enforces a specific calibration mode.
	 * <ul>
	 * <li>
	 * <b>AUTO:</b>
	 * The measurement decides which signal generator to use for the
	 * automatic calibration.
	 * </li>
	 * <li>
	 * <b>ALWAYS_1G:</b>
	 * The 1 GHz signal generator is used for the automatic calibration no
	 * matter what measurement frequency is entered in the GUI.
	 * </li>
	 * <li>
	 * <b>ALWAYS_3G:</b>
	 * The 3 GHz signal generator is used for the automatic calibration no
	 * matter what measurement frequency is entered in the GUI.
	 * </li>
	 * </ul>
	 */
	public static CalibrationMode useCalibrationMode = CalibrationMode.AUTO;

	public static double showGainA, showGainB, showErrorA, showErrorB;

	/**
	 * Gibt die verf&uuml;gbaren Calibration Modi an.
	 */
	public enum CalibrationMode
	{
		AUTO, ALWAYS_1G, ALWAYS_3G;
	}

	/**
	 * Defines the phase shifter mode for the additive noise measurement.
	 */
	public enum PhaseShifter
	{
		/**
		 * toString returns the text shown for each mode, so changing a description also changes
		 * what the user sees.
		 */
		ANALOG_TUNE("Analog Tuneable Shifter"), AUTOMATIC("Automatic"), MANUAL(
				"Manual Shifter"), DIGITAL("Digital Shifter"), COLBY(
						"Colby Instrument");

		String desc = "";

		PhaseShifter(String desc) {
			this.desc = desc;
		}

		@Override
		public String toString()
		{
			return desc;
		}
	}

	/**
	 * Sets the residual GUI.
	 *
	 * @param tab
	 */
	public static void setResidualTab(AdditivePhNTab tab)
	{
		additiveTab = tab;
	}

	/**
	 * Sets if the measurement is a certificate measurement.
	 *
	 * @param b
	 */
	@Deprecated
	public static void setCertificateMeasurement(boolean b)
	{
		certificateMeasurement = b;
	}

	/**
	 * Tells if the measurement has set the certificate measurement.
	 */
	@Deprecated
	public static boolean isCertificateMeasurement()
	{
		return certificateMeasurement;
	}

	/**
	 * Gets the currently selected residual measurement mode.
	 *
	 * @return
	 */
	public static AdditivePhNTab.ResidualMode getMode()
	{
		// Unlike AdditiveManager, these calls do not check for null, so setResidualTab must run
		// before any of them or they throw a NullPointerException.
		return additiveTab.getMode();
	}

	/**
	 * Sets the residual measurement mode to GUI.
	 *
	 * @param mode
	 */
	public static void setMode(AdditivePhNTab.ResidualMode mode)
	{
		additiveTab.setMode(mode);
	}

	/**
	 * Setzt neue Beatfrequenzen.
	 *
	 * @param beat
	 * @param gui
	 */
	public static void refreshBeat(double[][] beat, boolean gui)
	{
		// A null beat is ignored, so neither the GUI nor the measurement sees any change.
		if (beat == null) {
			return;
		}

		if (gui) {
			additiveTab.refreshBeat(beat);
		}

		// The measurement limits are updated even when gui is false, and setAdditiveMeas must have
		// been called before this runs.
		meas.setBeatLimits(beat);
	}

	/**
	 * Updates the residual phase error. Does nothing.
	 *
	 * @param error
	 * @param limit
	 * @param passed
	 */
	public static void updateResidualPhaseError(double error, double limit,
			boolean passed)
	{
	}

	/**
	 * Setzt neue Quadraturbegrenzungen.
	 */
	public static void refreshQuadratureLimits()
	{
		additiveTab.refreshPhaseThreshold();
	}

	/**
	 * Setzt eine neue Additivmessung.
	 *
	 * @param am
	 */
	public static void setAdditiveMeas(AdditivePhnMeasurement am)
	{
		meas = am;
	}

	/**
	 * Signalisiert den Messstatus. Tut nichts.
	 */
	public static void signalMeasurementStatus(boolean blocked)
	{
	}

	/**
	 * Gets the beat frequencies from GUI.
	 *
	 * @return
	 */
	public static double[][] getBeatFromGui()
	{
		return additiveTab.getBeatFromTextField();
	}

	/**
	 * Bestimmt welche Messung f&uuml;r Zertifikate verwendet wird.
	 */
	@Deprecated
	public static void selectCertificateMeasurement(int i)
	{
		certificateMeasurementSelection = i;
	}

	/**
	 * Gibt die f&uuml;r Zertifikatsmessungen ausgew&auml;hlte Messung
	 * zur&uuml;ck.
	 */
	@Deprecated
	public static int getCertMeas()
	{
		return certificateMeasurementSelection;
	}

	/**
	 * Gibt den ausgew&auml;hlten Pfad f&uuml;r die Pfadbandbreite zur&uuml;ck.
	 */
	@Deprecated
	public static String getUsePathStr()
	{
		return getPathStr(usePath);
	}

	public static String getPathStr(double usePath)
	{
		// A width of zero means DC, and any other value is rounded to whole units, for example 2.6
		// gives "BP3M".
		return usePath == 0 ? "DC" : String.format("BP%.0fM", usePath);
	}

	/**
	 * The annotation stands above the Javadoc, so the comment below is not attached to the method
	 * as its documentation.
	 */
	@Deprecated
	/**
	 * Gives all analog front-end compontent settings to the GUI for display purposes.
	 * @param active
	 * @param attActive
	 * @param gainActive
	 * @param attBypass
	 * @param attValue
	 * @param gainValue
	 */
	public static void setPreampAttParameters(boolean active,
			boolean attActive, boolean gainActive, boolean attBypass,
			double attValue, double gainValue)
	{
		additiveTab.setPreampAttInformation(active, attActive, gainActive, attBypass,
				attValue, gainValue);
	}

	/**
	 * Aktiviert oder deaktiviert die automatische Frequenz.
	 */
	@Deprecated
	public static void setAutoFrequency(boolean b)
	{
		additiveTab.setEnableAutoFrequency(b);
	}

	/**
	 * Clears the horizontal time lines from the plot.
	 */
	public static void clearHorizontalTimeLines()
	{
		additiveTab.clearHorizontalTimeLines();
	}

	/**
	 * Gives the chosen measurement mode from the GUI.
	 *
	 * @return
	 */
	public static AdditivePhNTab.MeasurementMode getMeasurementMode()
	{
		return additiveTab.getMeasurementMode();
	}
	
	/**
	 * Sets the measurement mode to the GUI.
	 *
	 * @param mode
	 */
	public static void setMeasurementMode(AdditivePhNTab.MeasurementMode mode)
	{
		additiveTab.setMeasurementMode(mode);
	}
}
