/*
 * Spinner model over an ascending list of doubles, with points 1 to 10 times each power of ten,
 * that stores only the index of the current entry. getNextValue and getPreviousValue move that
 * index by one themselves, clamped at the list ends, and setValue snaps any number to the closest
 * entry; each of these fires a change event.
 */
package dorrito.apph.gui.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractSpinnerModel;

@SuppressWarnings("serial")
public class APSpinnerModel extends AbstractSpinnerModel {
	private static final long serialVersionUID = 769564616187929755L;

	private List<Double> valueList = new ArrayList<>();
	private int currentIndex;

	public APSpinnerModel(final double minValue, final double maxValue,
			final double defaultValue) {
		// Example: min 1 and max 100 give decades 1 and 10, which yield 1 to 10 and then 20, 30
		// and so on to 100. Zero and the repeated 10 are skipped, so 19 entries remain.
		final double logStartValue = Math.floor(Math.log10(minValue));
		final double logEndValue = Math.ceil(Math.log10(maxValue));

		for (double i = logStartValue; i < logEndValue; i++) {
			final double d = Math.pow(10, i);

			for (int j = 0; j <= 10; j++) {

				final double iterationValue = d * j;

				if (iterationValue >= minValue && iterationValue <= maxValue) {
					if (valueList.contains(iterationValue)) {
					} else {
						valueList.add(iterationValue);
					}
				}
			}
		}
		// The default is snapped to its nearest entry once the list is built.
		setValue(defaultValue);
	}

	public Double getNextValue() {
		currentIndex = Math.min(valueList.size() - 1, currentIndex + 1);
		fireStateChanged();

		return (Double) getValue();
	}

	public Double getPreviousValue() {
		currentIndex = Math.max(0, currentIndex - 1);
		fireStateChanged();

		return (Double) getValue();
	}

	/**
	 * Returns 0 when the index lies past the end of the list, as after setValueList with a shorter
	 * list.
	 */
	public Object getValue() {
		double retVal = 0;

		if (currentIndex < valueList.size()) {
			retVal = valueList.get(currentIndex);
		}

		return retVal;
	}

	/*
	 * The closest value from <b>valueList</b> is set, not necessarily the one
	 * that <b>newValue</b> indicates
	 * 
	 * @param newValue
	 */
	public void setValue(final Object newValue) {
		int newIndex = 0;
		double lastDiff = Double.MAX_VALUE;

		for (int i = 0; i < valueList.size(); i++) {
			// The strict < keeps the first of two equally close entries: list 10, 20 with 15 picks
			// 10.
			if (Math.abs(valueList.get(i) - (Double) newValue) < lastDiff) {
				lastDiff = Math.abs(valueList.get(i) - (Double) newValue);
				newIndex = i;
			}
		}

		currentIndex = newIndex;
		fireStateChanged();
	}

	/**
	 * Keeps currentIndex as it is.
	 */
	public void setValueList(final List<Double> newValueList) {
		valueList = newValueList;
		fireStateChanged();
	}

}
