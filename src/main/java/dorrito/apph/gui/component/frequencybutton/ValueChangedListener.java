package dorrito.apph.gui.component.frequencybutton;

/**
 * A listener to get noticed if the listener value has changed.
 * 
 */
public interface ValueChangedListener {
	/**
	 * Called once each time the dialog closes, including when it is cancelled.
	 */
	public void valueChanged();
}
