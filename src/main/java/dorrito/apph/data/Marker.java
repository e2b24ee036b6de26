/*
 * Holds one plot marker: a frequency position in Hz, the value measured there with its unit, a
 * display number, and flags for whether it is drawn and whether it lies in range. Setters change
 * these fields directly. The string methods turn them into labels, with toString joining the
 * scaled frequency and the value. compareTo orders markers by frequency alone.
 */
package dorrito.apph.data;

/**
 * The class to handle the markers in the Phase Noise plot
 * 
 *
 */
public class Marker implements Comparable<Marker> {
	private double xPos;
	private double currentValue;
	private boolean drawValue;
	public int number; // the number of the marker
	private boolean inRange = true;

	private ISample.eUnit yUnit;

	public Marker(final double position, final double value,
			final ISample.eUnit unitMeasured, final boolean drawVal) {
		xPos = position;
		currentValue = value;
		yUnit = unitMeasured;
		drawValue = drawVal;
	}
	
	/**
	 * Starts a marker at 0 Hz with value 0 in dBc_p_Hz that is not drawn; number stays 0 and
	 * inRange stays true.
	 */
	public Marker() {
		drawValue = false;
		xPos = 0;
		currentValue = 0;
		yUnit = ISample.eUnit.dBc_p_Hz;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	public double getFrequency() {
		return xPos;
	}

	public double getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(final double v, final ISample.eUnit unit) {
		currentValue = v;
		yUnit = unit;
	}

	public String toString() {
		String s = "";
		s += getPositionString() + ":  " + getValueString();
		return s;
	}

	/**
	 * Chooses the unit and the number of decimals from the magnitude, using fewer decimals as the
	 * value grows within each unit: 2.5e6 reaches the 1e6 branch and gives "2.50 MHz", while 250e3
	 * gives "250 kHz".
	 */
	private String getFrequencyString() {
		if (xPos >= 1e9) {
			return String.format("%.2f GHz", xPos / 1e9);
		} else if (xPos >= 1e8) {
			return String.format("%.0f MHz", xPos / 1e6);
		} else if (xPos >= 1e7) {
			return String.format("%.1f MHz", xPos / 1e6);
		} else if (xPos >= 1e6) {
			return String.format("%.2f MHz", xPos / 1e6);
		} else if (xPos >= 100e3) {
			return String.format("%.0f kHz", xPos / 1e3);
		} else if (xPos >= 10e3) {
			return String.format("%.1f kHz", xPos / 1e3);
		} else if (xPos >= 1e3) {
			return String.format("%.2f kHz", xPos / 1e3);
		} else if (xPos >= 100) {
			return String.format("%.0f Hz", xPos);
		} else if (xPos >= 10) {
			return String.format("%.1f Hz", xPos);
		} else {
			return String.format("%.2f Hz", xPos);
		}
	}

	public void setInRange(final boolean b) {
		inRange = b;
	}

	public void setPosition(final double value) {
		xPos = value;
	}
	
	public void setDraw(final boolean draw) {
		drawValue = draw;
		
	}

	public boolean isInRange() {
		return inRange;
	}

	/**
	 * Only the frequency is compared, so two markers at the same position return 0 whatever their
	 * values or numbers.
	 */
	@Override
	public int compareTo(Marker o) {
		if (xPos < o.getFrequency()) {
			return -1;
		} else if (xPos == o.getFrequency()) {
			return 0;
		} else {
			return 1;
		}
	}

	public ISample.eUnit getUnit() {
		return yUnit;
	}

	public String getPositionString() {
		return String.format("%s", getFrequencyString());
	}
	
	/**
	 * Pads with leading spaces to a width of two: 7 becomes " 7", while 12 or 123 pass through
	 * unchanged.
	 */
	public String getNumberString() {
		String num = String.format("%d", number);
		
		while (num.length() < 2) {
			num = " " + num;
		}
		return num;
	}

	/**
	 * A marker out of range shows "NA"; otherwise the value is shown with one decimal followed by
	 * the unit's text, so -85.37 becomes "-85.4 " plus the unit.
	 */
	public String getValueString() {
		String s = "NA";
		if (inRange) {
			s = String.format("%.1f %s", currentValue, yUnit);
		}
		return s;
	}

}
