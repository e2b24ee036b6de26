/*
 * Callback that receives a new marker x, y or range value as a double.
 */
package dorrito.apph.data.marker;

public interface MarkerListener {
	public void valueChanged(double value);
}
