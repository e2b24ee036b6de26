package dorrito.apph.gui.component.markerButton;

import dorrito.apph.gui.component.button.ArrowButton;

/*
 * Class: PeakButton
 * Description: Arrow button that runs the given action when pressed.
 */
public class PeakButton extends ArrowButton {
    public PeakButton(ArrowButton.Direction direction, Runnable runnable) {
        super(direction);

        // The action runs on the event dispatch thread each time the button is pressed.
        this.addActionListener(
                e -> runnable.run()
        );
    }
}
