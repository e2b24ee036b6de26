package dorrito.apph.config.manager;

import dorrito.apph.gui.tabs.AdditivePhNTab;

import java.awt.Color;

/**
 * Globale Verwaltung f&uuml;r die Additive-Messung.
 *
 * @see AdditivePhNTab
 */
public class AdditiveManager
{
	public static final double PHASE_ERROR_LIMIT = 0.1;

	public static final double MAX_GAIN = 20;
	public static final double MIN_GAIN = 0;
	public static final double RES_GAIN = 10;
	public static final double PLOT_LOCK_ZOOM = .4;
	public static final Color MAXHOLD_COLOR = new Color(0.2f, 0.6f, 0.05f);
	public static final int MAX_SAMPLES = 2 * 2048;

	public static boolean fftMeasurementEnabled = false;

	/**
	 * Limit for the quadrature control of the additive phase noise
	 * measurement.
	 */
	public static double quadLimit = 0.1;
	/**
	 * The acceptable tolerable phase error.
	 */
	public static double QUADRATURE_PHASE_TOLERABLE = 30;
	/**
	 * The target quadrature phase.
	 */
	public static double QUADRATURE_PHASE_TARGET = 5;

	public static boolean phaseMonitoring;

	/**
	 * Holds only the last tab registered, and stays null until setAdditiveTab is called.
	 */
	private static AdditivePhNTab tab;

	public static boolean maxHold;
	/**
	 * Start values lie outside any real reading, so the first sample fed into a max-hold
	 * comparison always replaces them.
	 */
	public static double maxHoldMin = Double.MAX_VALUE;
	/**
	 * Uses -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double and
	 * would never let a negative reading through.
	 */
	public static double maxHoldMax = -Double.MAX_VALUE;
	public static double phaseMonitoringTimeSpan;

	/**
	 * Sets the additive GUI.
	 *
	 * @param tab
	 */
	public static void setAdditiveTab(AdditivePhNTab tab)
	{
		AdditiveManager.tab = tab;
	}

	public static void setPhaseMonitoringTrace(double[][] trace)
	{
		// The forwarders below do nothing while no tab is set, so measurement code may call them
		// before the GUI exists.
		if (tab != null) {
			tab.setPhaseMonitoringTrace(trace);
		}
	}

	public static void setMeasurementAvailable(boolean available)
	{
		if (tab != null) {
			tab.setMeasurementAvailable(available);
		}
	}

	public static void updatePulsedParameters()
	{
		if (tab != null) {
			tab.updatePulsedParameters();
		}
	}

	public static AdditivePhNTab getTab()
	{
		return tab;
	}
}
