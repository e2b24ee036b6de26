/*
 * Keeps a low/high pair in sync across a range slider and two number spinners and reports every
 * change to registered listeners. Slider release, spinner edits and the public setters all update
 * valueLow and valueHigh and keep low no greater than high. Each then calls refreshComponents,
 * which writes the pair back to every widget with blockUpdateFine raised so the widgets' own
 * change events are ignored, and finally notifies listeners. The widgets are created lazily by
 * their getters, first triggered by createPanel in the constructor.
 */
package dorrito.apph.gui.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Panel to include a widget for an APRangeSlider together with
 * spinners for the lower and upper value
 */
public class RangeSliderModule extends JPanel {

	private static final long serialVersionUID = -7932230226100302473L;

	/**
	 * Receives the current pair each time refreshComponents runs.
	 */
	public interface RangeSliderListener {
		void rangeChanged(double low, double high);
	}
	
	/** Class internal copies, changed when the Spinner or the APRangeSlider change */
	private double valueLow, valueHigh;

	/**
	 * Bounds for both spinner models and the slider's point range; the setters do not clamp to
	 * them.
	 */
	private final double minValue, maxValue;
	
	/**
	 * Slider step between points and spinner step; the spinner step is also used to round typed
	 * values.
	 */
	private final double sliderResolution, spinnerResolution;

	private final String unit;

	private APRangeSlider tuneRangeSlider;
	private JSpinner lowSpinner;
	private JSpinner highSpinner;
	/**
	 * Re-entrancy guard: while true, the widget change listeners return without touching the pair.
	 */
	private boolean blockUpdateFine = false;

	private final List<RangeSliderListener> listeners = new ArrayList<>();
	
	/**
	 * @param valueLow The initial lower value
	 * @param valueHigh The initial upper value
	 * @param minValue The minimum of the allowed range
	 * @param maxValue The maximum of the allowed range
	 * @param unit The unit of the range
	 * @param sliderResolution The step size for the slider
	 * @param spinnerResolution The step size for each of the spinners
	 */
	public RangeSliderModule(double valueLow, double valueHigh, double minValue, double maxValue, String unit, double sliderResolution, double spinnerResolution) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.unit = unit;

		this.sliderResolution = sliderResolution;
		this.spinnerResolution = spinnerResolution;
			
		this.valueLow = valueLow;
		this.valueHigh = valueHigh;

		// Builds the widgets before pushing the initial pair into them; no listeners are
		// registered yet, so that first notification reaches nobody.
		createPanel();
		refreshComponents();
	}
	
	public void addRangeSliderListener(RangeSliderListener lis) {
		this.listeners.add(lis);
	}

	public void clearListeners() {
		this.listeners.clear();
	}
	
	public double getValueLow() {
		return this.valueLow;
	}
	
	public double getValueHigh() {
		return this.valueHigh;
	}
	
	public void setValueLow(double valueLow) {
		// An unchanged value returns early, so listeners are not notified needlessly.
		if (valueLow == this.valueLow) {
			return;
		}
		this.valueLow = valueLow;
		// Raising low above high drags high up with it.
		if (this.valueLow > this.valueHigh) {
			this.valueHigh = this.valueLow;
		}
		refreshComponents();
	}
	
	public void setValueHigh(double valueHigh) {
		if (valueHigh == this.valueHigh) {
			return;
		}
		this.valueHigh = valueHigh;
		// Lowering high below low drags low down with it.
		if (this.valueLow > this.valueHigh) {
			this.valueLow = this.valueHigh;
		}
		refreshComponents();
	}

	private void createPanel() {

		setLayout(new MigLayout("insets 0, hidemode 3", "", ""));
		add(getRangeSlider(), "growx");
		add(getLowSpinner(), "split 2, w 60!, growx");
		add(new JLabel(this.unit + " to"), "w 30!, growx");
		add(getHighSpinner(), "split 2, w 60!, growx");
		add(new JLabel(this.unit), "w 15!, growx, wrap");
	}

	private APRangeSlider getRangeSlider() {

		if (tuneRangeSlider == null) {

			tuneRangeSlider = new APRangeSlider();
			tuneRangeSlider.setOpaque(false);
			tuneRangeSlider.setSliderSize(2.0f);
			tuneRangeSlider.clearPoints();
			// One slider point per step, e.g. min 0, max 20 and resolution 0.5 give 41 points 0,
			// 0.5, ..., 20; Math.min keeps rounding from overshooting the maximum.
			long steps = Math.round((this.maxValue - this.minValue) / this.sliderResolution);
			for (long i = 0; i <= steps; i++) {
				double freq = Math.min(this.minValue + i * this.sliderResolution, this.maxValue);
				// Points within half a step of a multiple of 5 get a label such as 5 followed by
				// the unit; the rest get an empty label.
				boolean major = Math.abs(freq - Math.round(freq / 5) * 5) < this.sliderResolution / 2;
				tuneRangeSlider.addNewPoint(freq, major ? String.format("%.0f%s", freq, this.unit) : "");
			}
			tuneRangeSlider.sortPoints();
			tuneRangeSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (blockUpdateFine) {
						return;
					}
					try {
						blockUpdateFine = true;
						// Values are taken only once the drag ends, not on every intermediate
						// move.
						if (!tuneRangeSlider.getValueIsAdjusting()) {
							valueLow = tuneRangeSlider.getLowerValueDouble();
							valueHigh = tuneRangeSlider.getUpperValueDouble();
							refreshComponents();
						}
					} finally {
						blockUpdateFine = false;
					}
				}
			});
			// Major tick every 1/resolution steps, e.g. 2 for 0.5; a resolution above 1 casts to
			// 0.
			tuneRangeSlider.setMajorTickSpacing((int) (1 / this.sliderResolution));
			tuneRangeSlider.setMinorTickSpacing(1);
			tuneRangeSlider.setPaintLabels(true);
			tuneRangeSlider.setPaintTicks(true);
		}
		return tuneRangeSlider;
	}
	
	private void refreshComponents() {
		// Restores the previous flag instead of clearing it, so a caller that already raised it
		// keeps it raised.
		boolean oldValue = blockUpdateFine;
		try {
			blockUpdateFine = true;
			getRangeSlider().setLowerValueDouble(valueLow);
			getRangeSlider().setUpperValueDouble(valueHigh);
			getRangeSlider().setLowerValueDouble(this.valueLow);
			getLowSpinner().setValue(this.valueLow);
			getHighSpinner().setValue(this.valueHigh);
		} finally {
			blockUpdateFine = oldValue;
		}
		
		// Listeners fire outside the guarded block, on every refresh.
		fireValueChanged();
	}

	private JSpinner getLowSpinner() {
		if (lowSpinner == null) {
			// Model bounded to minValue..maxValue and built from doubles, so its values are Double
			// as the listener's cast expects.
			SpinnerNumberModel model = new SpinnerNumberModel(this.valueLow, this.minValue, this.maxValue, this.spinnerResolution);
			lowSpinner = new JSpinner(model);
			lowSpinner.setEditor(new JSpinner.NumberEditor(lowSpinner, "#0.00"));
			lowSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					if (blockUpdateFine) {
						return;
					}
					
					// Snaps the typed value to the spinner grid, e.g. resolution 0.25 and input
					// 3.1 give round(12.4) * 0.25 = 3.0.
					final double newValue = (Math.round(((Double) lowSpinner.getValue()) / spinnerResolution) * spinnerResolution);
					if (newValue == valueLow) {
						return;
					}
					valueLow = newValue;

					// Keeps low no greater than high.
					if (valueLow > valueHigh) {
						valueHigh = valueLow;
					}
					refreshComponents();
				}
			});
		}
		return lowSpinner;
	}

	private JSpinner getHighSpinner() {
		if (highSpinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(this.valueHigh, this.minValue, this.maxValue, this.spinnerResolution);
			highSpinner = new JSpinner(model);
			highSpinner.setEditor(new JSpinner.NumberEditor(highSpinner, "#0.00"));
			highSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					if (blockUpdateFine) {
						return;
					}
					
					final double newValue = (Math.round(((Double) highSpinner.getValue()) / spinnerResolution) * spinnerResolution);
					if (newValue == valueHigh) {
						return;
					}

					try {
						// The flag is raised only around the field updates and lowered again
						// before refreshComponents runs.
						blockUpdateFine = true;
						valueHigh = newValue;

						if (valueLow > valueHigh) {
							valueLow = valueHigh;
						}
					} finally {
						blockUpdateFine = false;
					}
					refreshComponents();
				}
			});
		}
		return highSpinner;
	}

	/**
	 * Notifies listeners in registration order.
	 */
	private void fireValueChanged() {
		for (RangeSliderListener lis : this.listeners) {
			lis.rangeChanged(this.valueLow, this.valueHigh);
		}
	}
}
