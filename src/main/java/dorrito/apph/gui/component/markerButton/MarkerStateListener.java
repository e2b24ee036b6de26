package dorrito.apph.gui.component.markerButton;

/**
 * Interface for components that need to respond to marker state changes. Implementors
 * can update their visual state in response to marker visibility changes.
 */
public interface MarkerStateListener {
    
    /**
     * Called when the state of a marker changes.
     *
     * @param isShown true if the marker is now shown, false if hidden
     */
    void onMarkerStateChanged(boolean isShown);
}
