package dorrito.apph.config.manager;

/**
 * Statische Konfiguration der existierenden {@link dorrito.apph.gui.plot.PlotTrace}s.
 */
public class PlotTraceManager
{

	/**
	 * Maximale Anzahl gespeicherter PlotTraces pro Tab.
	 */
	public static final int MAX_SAVED_TRACES_PER_TAB = 100;
	/**
	 * Maximale Anzahl an dargestellten Plotpunkten.
	 */
	public static final int MAX_VISIBLE_PLOT_POINTS = 100000;

}
