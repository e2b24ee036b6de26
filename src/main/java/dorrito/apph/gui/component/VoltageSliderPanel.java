/*
 * Couples a stepped slider and a numeric spinner so that both show one voltage between a minimum
 * and a maximum, followed by a volt unit label. The spinner holds the exact value in fine steps,
 * while the slider snaps to coarse steps, and each control's listener pushes its value into the
 * other. Both controls are built lazily by their getters, and the constructor creates them through
 * enableRangeExclusively, so they exist before layout and before any public getter or setter runs.
 * Outside code learns of changes through a single listener, which is called from the spinner's
 * listener.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.language.Lang;

import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class VoltageSliderPanel extends JPanel {

    private static final long serialVersionUID = 3308791899422401896L;

    /**
     * Set while the spinner writes into the slider, so the slider listener does not write a coarse
     * value back into the spinner over the finer one.
     */
    private static boolean blockUpdate = false;

    private final double INCREMENT_COARSE;
    private final double INCREMENT_FINE;
    private final double MIN_VALUE;
    private final double MAX_VALUE;

    private APSlider slider;
    private JSpinner spinner;

    /**
     * The default does nothing, so the spinner listener can call it unconditionally;
     * addChangeListener replaces it.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {}};

    private double labelSpacing;

    public VoltageSliderPanel(double minValue, double maxValue, double incrementCoarse, double incrementFine) {
        INCREMENT_COARSE = incrementCoarse;
        INCREMENT_FINE = incrementFine;
        MIN_VALUE = minValue;
        MAX_VALUE = maxValue;
        enableRangeExclusively(MIN_VALUE, MAX_VALUE);

        setLayout(new MigLayout("insets 0", "", ""));

        add(getSlider(), "pushx, growx");
        add(getSpinner(), "w 85!");
        add(new JLabel(Lang.get(Lang.Str.UNIT_VOLT)), "w 20!");
    }

    private APSlider getSlider() {
        if(slider == null) {
            slider = new APSlider();
            slider.setPaintLabels(true);
            slider.setPaintTicks(true);
            slider.setFocusable(false);
            slider.setSliderSize(2);
            // Labels fall on multiples of this spacing; with a coarse step of 0.1 it is 10, so
            // only points near 0, 10, 20 and so on get text.
            labelSpacing = (int) (1/INCREMENT_COARSE);
            updateLabelTable();

            // These ranges are temporary: the slider is created inside the constructor's
            // enableRangeExclusively call, which then disables every point and enables only the
            // given range.
            slider.setEnablePointsInRange(-100, 100, false);
            slider.setEnablePointsInRange(0, 15, true);
            slider.setValueDouble(1);
            slider.setValueDouble(0);

            slider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Keeps the slider inside its enabled points, then mirrors the value into the
                    // spinner, whose own listener notifies outside code.
                    if(!blockUpdate) {
                        double highest = 0.0;
                        highest = slider.getHighestEnabledPoint();
                        if(slider.getValueDouble() > highest)
                            slider.setValueDouble(highest);

                        double lowest = slider.getLowestEnabledPoint();
                        if(slider.getValueDouble() < lowest)
                            slider.setValueDouble(lowest);

                        getSpinner().setValue(slider.getValueDouble());
                    }
                }
            });
        }
        return this.slider;
    }

    private void updateLabelTable() {
        slider.clearPoints();
        DecimalFormat df = new DecimalFormat("#.#");
        // Each point is computed from its step count, so no floating error accumulates and the
        // last point is MAX_VALUE; the label test allows half a step of rounding.
        long steps = Math.round((MAX_VALUE - MIN_VALUE) / INCREMENT_COARSE);
        for(long n = 0; n <= steps; n++) {
            // Example: min 0, max 1.5 and step 0.1 give 16 points, from 0 to 1.5.
            double i = Math.min(MIN_VALUE + n * INCREMENT_COARSE, MAX_VALUE);
            // A labelled point shows its value with at most one decimal plus the unit; every other
            // point gets an empty label.
            String label = Math.abs(i - Math.round(i / labelSpacing) * labelSpacing) < INCREMENT_COARSE / 2 ? String.format("%s%s", df.format(i), Lang.get(Lang.Str.UNIT_VOLT)) : "";
            slider.addNewPoint(i, label);};
        slider.sortPoints();
    }

    private JSpinner getSpinner() {
        if(spinner == null) {
            // Starts at 0 clamped into the range, so with min 0.5 and max 1.5 the start is 0.5.
            SpinnerNumberModel model = new SpinnerNumberModel(Math.min(Math.max(0.0, MIN_VALUE), MAX_VALUE), MIN_VALUE, MAX_VALUE, INCREMENT_FINE);
            spinner = new JSpinner(model);
            spinner.setEditor(new JSpinner.NumberEditor(spinner, "#0.00"));
            spinner.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Rounds to the nearest coarse step for the slider only: with steps 0.1 and
                    // 0.01, a spinner value of 1.23 puts the slider at 1.2 and leaves the spinner
                    // at 1.23.
                    double value = Math.round((Double) spinner.getValue() / INCREMENT_COARSE) * INCREMENT_COARSE;
                    blockUpdate = true;
                    getSlider().setValueDouble(value);
                    blockUpdate = false;
                    changeListener.stateChanged(e);
                }
            });
        }
        return this.spinner;
    }


    /**
     * Slider points outside min to max are disabled, and the spinner's bounds become min and max.
     */
    public void enableRangeExclusively(double min, double max) {
        getSlider().setEnablePointsInRange(-Double.MAX_VALUE, Double.MAX_VALUE, false);
        getSlider().setEnablePointsInRange(min, max, true);
        ((SpinnerNumberModel) getSpinner().getModel()).setMinimum(min);
        ((SpinnerNumberModel) getSpinner().getModel()).setMaximum(max);
    }


    public void addChangeListener(ChangeListener listener) {
        // Stores one listener; a later call replaces the earlier one.
        this.changeListener = listener;
    }

    public double getValue() {
        // Reads the spinner, not the slider, so the result keeps the fine step.
        return (double) spinner.getValue();
    }

    public void setValue(double value) {
        spinner.setValue(value);
    }

    public void setLabelSpacing(double spacing) {
        labelSpacing = spacing;
        updateLabelTable();
    }

    public void setMajorTickSpacing(double spacing) {
        // Converts volts to a count of coarse steps: 0.5 with a step of 0.1 gives 5.
        slider.setMajorTickSpacing((int) (spacing/INCREMENT_COARSE));
    }

    public void setMinorTickSpacing(double spacing) {
        slider.setMinorTickSpacing((int) (spacing/INCREMENT_COARSE));
    }
}
