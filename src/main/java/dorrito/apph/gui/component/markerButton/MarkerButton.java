package dorrito.apph.gui.component.markerButton;

import dorrito.apph.config.Const;
import dorrito.apph.gui.component.DefaultComponents;
import dorrito.apph.gui.component.button.GradientButton;

import java.awt.Insets;

import javax.swing.SwingConstants;

/**
 * Represents a specialized button for marker operations in the chart panel. This
 * implementation includes state change notifications for marker visibility.
 */
public class MarkerButton extends GradientButton implements MarkerStateListener {

    /**
     * The action is wrapped in a lambda, so a null action only fails when the button is clicked.
     * Focus is disabled and the margin cleared so the label is centered within narrow fixed-width
     * cells.
     */
    public MarkerButton(String text, Runnable action) {
        super(text);
        setFocusable(false);
        setMargin(new Insets(0, 0, 0, 0));
        setHorizontalAlignment(SwingConstants.CENTER);

        addActionListener(e -> action.run());
    }

    /**
     * Updates the button appearance based on marker state. Changes background color
     * to indicate whether the marker is visible.
     * 
     * @param shown true if marker is displayed, false otherwise
     */
    @Override
    public void onMarkerStateChanged(boolean shown) {
        // Any state change also repaints the background, so the button colour always tracks the
        // last value passed in.
        setBackground(shown ? Const.ENABLE_COLOR : DefaultComponents.getDefaultLabelBackground());
    }

}
