/*
 * Shows one number as a button whose text is formatted by its unit, with an optional auto toggle
 * and up/down arrow buttons, and notifies ChangeListeners when the value or auto state is set.
 * Clicking the number opens a UnitInputDialog beside the panel; its result is applied while
 * notification is switched off, then a single change event is fired. setValue and setLimits both
 * clamp the value into [min, max] through refreshLimits. The arrow buttons do not change the value
 * themselves: they clear auto and delegate to an optional NumberManipulator.
 */
package dorrito.apph.gui.component.frequencybutton;

import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.component.button.GradientButton;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A button showing up a number. The unit of the value in the button can be
 * chosen to either frequency, "dBm" or "dB". A click opens a
 * {@link UnitInputDialog} to enter a new value.
 *
 */
public class NumberButton2 extends JPanel {
	private static final long serialVersionUID = 4551958290692176802L;

	/**
	 * Notified in registration order by fireValueChanged, and only while enableListeners is true.
	 */
	private final List<ChangeListener> valueChangeListeners = new ArrayList<ChangeListener>();

	private double value = 0;
	private double min = 0;
	private double max = 10;
	private eUnit unit = eUnit.NO_UNIT;

	/**
	 * When false the auto button is never added to the layout, though setAutoSelected still stores
	 * and reports the state.
	 */
	private final boolean autoOptionAvailable;
	private boolean isAutoSelected = false;

	// when UnitInputDialog should be modal
	private boolean overrideModality = false;

	// components
	private final GradientButton numberButton = new GradientButton();
	private final GradientButton autoButton = new GradientButton("auto");
	private final GradientButton upButton = new GradientButton("▴");
	private final GradientButton downButton = new GradientButton("▾");

	/**
	 * Builds the unit labels for the dialog, base unit first; a null entry leaves that dialog slot
	 * as an empty label, so Hz offers four confirm buttons and other units one.
	 */
	private final ActionListener clickListener = new ActionListener() {
		@Override
		public void actionPerformed(final ActionEvent e) {
			String[] ss = { unit.getName(), null, null, null };
			if (unit == eUnit.Hz) {
				ss = new String[] { Lang.get(Str.UNIT_HZ), Lang.get(Str.UNIT_KHZ), Lang.get(Str.UNIT_MHZ),
						Lang.get(Str.UNIT_GHZ) };
			} else if (unit == eUnit.dB) {
				ss = new String[] { Lang.get(Str.UNIT_DB), null, null, null };
			} else if (unit == eUnit.dBm) {
				ss = new String[] { Lang.get(Str.UNIT_DBM), null, null, null };
			}
			// A one-element array lets the anonymous dialog subclass record the cancel flag for
			// the value listener declared after it.
			final boolean[] cancelled = { false };
			final UnitInputDialog dialog = new UnitInputDialog(NumberButton2.this, value, ss, overrideModality) {
				@Override
				protected void closeDialog(final double coef) {
					// Escape and lost focus close with a factor of -1, whatever the sign or unit
					// letter of the entry.
					cancelled[0] = coef < 0;
					super.closeDialog(coef);
				}
			};
			dialog.addValueChangedListener(new ValueChangedListener() {
				@Override
				public void valueChanged() {
					// Switching notification off keeps setAutoSelected and setValue from each
					// firing, so listeners get the single event at the end.
					setEnableListeners(false);

					// A cancel by Escape or lost focus, or a result below the minimum, keeps the
					// current value and only takes the dialog's auto state.
					if (!cancelled[0] && dialog.getValue() >= getMinimumValue()) {
						setAutoSelected(false);
						setValue(dialog.getValue());
					} else {
						setAutoSelected(dialog.isAutoSelected());
					}

					setEnableListeners(true);
					fireValueChanged();
				}
			});
			// With overrideModality true the dialog is modal, so this call blocks until it closes.
			dialog.showValueDialog();
		}
	};

	/**
	 * Used to get the default button color
	 */
	private final JButton colorExampleButton = new JButton();
	/**
	 * Read once when the class loads and used by setEnabled to recolor the button text.
	 */
	private static final Color COLOR_BUTTON_DISABLED = (Color) UIManager.get("Button.disabledText");
	private static final Color COLOR_BUTTON_ENABLED = (Color) UIManager.get("Button.foreground");

	// select/unselect the listeners
	private boolean enableListeners = true;

	/**
	 * Always adds the arrow buttons and leaves the dialog non-modal.
	 */
	public NumberButton2(final double value, final double minimum, final double maximum, final eUnit unit,
			final boolean autoOptionAvailable) {
		this.autoOptionAvailable = autoOptionAvailable;

		numberButton.setMargin(new Insets(3, 5, 3, 5));
		numberButton.setFocusable(true);
		// Highlights the number button while it has focus; losing focus restores the default color
		// taken from colorExampleButton.
		numberButton.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent e) {

				numberButton.setBackground(colorExampleButton.getBackground());
			}

			@Override
			public void focusGained(final FocusEvent e) {

				numberButton.setBackground(Const.ENABLE_COLOR);
			}
		});
		numberButton.setHorizontalAlignment(SwingConstants.RIGHT);
		// Limits are set before the value so the initial value is clamped to the given range;
		// setUnit runs last, so the text is formatted once more with the real unit.
		setLimits(minimum, maximum);
		setValue(value);
		setUnit(unit);
		numberButton.addActionListener(clickListener);

		autoButton.setFocusable(false);
		autoButton.setMargin(new Insets(0, 0, 0, 0));
		upButton.setMargin(new Insets(0, 0, 0, 0));
		downButton.setMargin(new Insets(0, 0, 0, 0));
		autoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(!isAutoSelected());
			}
		});
		// Clearing auto fires a change event even though the value is unchanged; with no
		// manipulator set, that is all the arrow does.
		upButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(false);
				if (manipulator != null) {
					manipulator.increaseValue();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(false);
				if (manipulator != null) {
					manipulator.decreaseValue();
				}
			}
		});

		// The number button spans two 26px rows, and the 13px arrow buttons stack beside it
		// because wrap moves the down arrow to the second row.
		setLayout(new MigLayout("insets 0, gap 0", "", ""));
		if (this.autoOptionAvailable) {
			add(autoButton, "spany 2, h 26!, w 40!, grow");
		}
		add(numberButton, "h 26!, spany 2, grow, push");
		add(upButton, "h 13!, wrap");
		add(downButton, "h 13!");
	}

	/**
	 * Same setup as the other constructor, but the arrows can be left out and the dialog's
	 * modality chosen.
	 */
	public NumberButton2(final double value, final double minimum, final double maximum, final eUnit unit,
			final boolean autoOptionAvailable, final boolean displayNumberRangeButtons,
			final boolean overrideModality) {
		this.autoOptionAvailable = autoOptionAvailable;
		this.overrideModality = overrideModality;

		numberButton.setMargin(new Insets(3, 5, 3, 5));
		numberButton.setFocusable(true);
		numberButton.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent e) {
				numberButton.setBackground(colorExampleButton.getBackground());
			}

			@Override
			public void focusGained(final FocusEvent e) {
				numberButton.setBackground(Const.ENABLE_COLOR);
			}
		});
		numberButton.setHorizontalAlignment(SwingConstants.RIGHT);
		setLimits(minimum, maximum);
		setValue(value);
		setUnit(unit);
		numberButton.addActionListener(clickListener);

		autoButton.setFocusable(false);
		autoButton.setMargin(new Insets(0, 0, 0, 0));
		upButton.setMargin(new Insets(0, 0, 0, 0));
		downButton.setMargin(new Insets(0, 0, 0, 0));
		autoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(!isAutoSelected());
			}
		});
		upButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(false);
				if (manipulator != null) {
					manipulator.increaseValue();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setAutoSelected(false);
				if (manipulator != null) {
					manipulator.decreaseValue();
				}
			}
		});

		setLayout(new MigLayout("insets 0, gap 0", "", ""));
		if (this.autoOptionAvailable) {
			add(autoButton, "spany 2, h 26!, w 40!, grow");
		}
		add(numberButton, "h 26!, spany 2, grow, push");
		if (displayNumberRangeButtons) {
			add(upButton, "h 13!, wrap");
			add(downButton, "h 13!");
		}
	}

	/**
	 * Passes the flag to all four inner buttons so keyboard focus follows the panel's setting.
	 */
	@Override
	public void setFocusable(final boolean focusable) {
		numberButton.setFocusable(focusable);
		autoButton.setFocusable(focusable);
		upButton.setFocusable(focusable);
		downButton.setFocusable(focusable);
		super.setFocusable(focusable);
	}

	/**
	 * Fires only when a bound was applied. If min exceeds max the value ends at max: with min 5,
	 * max 3 and value 4, it becomes 5, then 3.
	 */
	private void refreshLimits() {
		boolean fire = false;
		if (value < min) {
			value = min;
			fire = true;
		}
		if (value > max) {
			value = max;
			fire = true;
		}
		if (fire) {
			refreshText();
			fireValueChanged();
		}
	}

	/**
	 * Example: 3.456 with dB gives "3.46 dB", and 2.5 with NO_UNIT gives "3". The decimal
	 * separator follows the default locale.
	 */
	private void refreshText() {
		String s = "";
		if (unit == eUnit.Hz) {
			s = UnitConverter.freq2Str(value);
		} else if (unit == eUnit.dB) {
			s = String.format("%.2f dB", value);
		} else if (unit == eUnit.NO_UNIT) {
			s = String.format("%.0f", value);
		} else {
			s = UnitConverter.val2StrPrecision1(value, unit.getName());
		}

		numberButton.setText(s);
	}

	public void setLimits(final double min, final double max) {
		this.min = min;
		this.max = max;
		refreshLimits();
	}

	public void setValue(final double value) {
		setValue(value, true);
	}

	/**
	 * The text is written before clamping and rewritten by refreshLimits when a bound applies, so
	 * a clamped call with fire true notifies listeners twice, and one with fire false still
	 * notifies once.
	 */
	public void setValue(final double value, final boolean fire) {
		this.value = value;
		refreshText();
		refreshLimits();
		if (fire) {
			fireValueChanged();
		}
	}

	public double getValue() {
		return value;
	}

	public void setUnit(final eUnit unit) {
		this.unit = unit;
		refreshText();
	}

	public boolean isAutoSelected() {
		return isAutoSelected;
	}

	/**
	 * Fires a change event even when the state is unchanged; refreshText does not depend on the
	 * auto state.
	 */
	public void setAutoSelected(final boolean isAutoSelected) {
		this.isAutoSelected = isAutoSelected;
		autoButton.setBackground(this.isAutoSelected? Const.ENABLE_COLOR: colorExampleButton.getBackground());
		refreshText();

		fireValueChanged();
	}

	/**
	 * Foreground colors are set explicitly so the text color tracks the enabled state.
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		numberButton.setEnabled(enabled);
		autoButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);

		numberButton.setForeground(enabled ? COLOR_BUTTON_ENABLED : COLOR_BUTTON_DISABLED);
		autoButton.setForeground(enabled ? COLOR_BUTTON_ENABLED : COLOR_BUTTON_DISABLED);
		upButton.setForeground(enabled ? COLOR_BUTTON_ENABLED : COLOR_BUTTON_DISABLED);
		downButton.setForeground(enabled ? COLOR_BUTTON_ENABLED : COLOR_BUTTON_DISABLED);
	}

	/**
	 * Receives the arrow clicks; the implementation decides the step and calls setValue itself.
	 */
	public interface NumberManipulator {
		void increaseValue();

		void decreaseValue();
	}

	public void addValueListener(final ChangeListener listener) {
		valueChangeListeners.add(listener);
	}

	/**
	 * Each listener gets its own ChangeEvent with this panel as source.
	 */
	public void fireValueChanged() {
		if (enableListeners) {
			for (final ChangeListener listener : valueChangeListeners) {
				listener.stateChanged(new ChangeEvent(this));
			}
		}
	}

	private void setEnableListeners(final boolean b) {
		enableListeners = b;
	}

	public double getMinimumValue() {
		return min;
	}

	public double getMaximumValue() {
		return max;
	}

	/**
	 * While null the arrow buttons only clear the auto state.
	 */
	protected NumberManipulator manipulator = null;

	public void setNumberManipulator(final NumberManipulator manipulator) {
		this.manipulator = manipulator;
	}
}
