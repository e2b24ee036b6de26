/*
 * Declares an interface for chart panels that expose printing and a settable title.
 */
package dorrito.apph.gui.component;

public interface PrintingChartPanel {

	public boolean printOutChart();

	public String getTitle();
	public void setTitle(String title);

}
