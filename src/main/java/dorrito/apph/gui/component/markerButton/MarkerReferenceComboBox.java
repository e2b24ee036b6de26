package dorrito.apph.gui.component.markerButton;

import dorrito.apph.data.marker.Marker;

import java.util.function.Consumer;

import javax.swing.JComboBox;

/**
 * Represents a combo box for selecting references to other markers. This
 * component provides a dropdown list of available markers for delta marker
 * calculations.
 */
public class MarkerReferenceComboBox extends JComboBox<MarkerReferenceComboBox.MarkerSelection> {

    /**
     * Creates a new marker reference combo box preselecting the given marker. The
     * selected index is passed to the consumer whenever the selection changes.
     */
    public MarkerReferenceComboBox(Marker marker, Consumer<Integer> doAction) {
        super(MarkerSelection.values());
        setFocusable(false);
        setBorder(null);
        // Marker numbers start at 1, so marker 1 preselects index 0. A number above 4 or below 1
        // makes setSelectedIndex throw.
        setSelectedIndex(marker.number - 1);
        // The listener is added after the preselection, so the constructor does not fire doAction.
        addActionListener(e -> {
            doAction.accept(getSelectedIndex());
        });
    }

    /**
     * Enumeration of available marker selections. Each value represents a marker
     * that can be used as a reference point.
     */
    public enum MarkerSelection {
        MARKER_1("Marker 1"), MARKER_2("Marker 2"), MARKER_3("Marker 3"), MARKER_4("Marker 4");

        private final String displayText;

        /**
         * Creates a new marker selection with the specified display text.
         * 
         * @param displayText The text to display in the combo box
         */
        MarkerSelection(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Gets the display text for this selection.
         * 
         * @return The text to display in the combo box
         */
        public String getDisplayText() {
            return displayText;
        }

        @Override
        public String toString() {
            // An empty display text falls back to "Reference". All current values have non-empty
            // text.
            return getDisplayText().isEmpty() ? "Reference" : getDisplayText();
        }
    }
}
