/*
 * Logarithmic JFreeChart axis whose tick labels can be shown divided by a scale factor. The
 * two-argument constructor installs a number format that divides each value by FACTOR at the
 * moment it is formatted, so setFactor changes later labels. The one-argument constructor installs
 * an unscaled format, so FACTOR is then only stored and returned by getFactor. Both tick methods
 * propose mantissa 1 up to the base times each power covering the range, keep those inside it, and
 * label only ticks whose mantissa equals the base.
 */
package dorrito.apph.gui.component;

import dorrito.apph.threadmanager.Helper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class APPHSmallLogAxis extends LogAxis
{

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 1E10 and is read through the enclosing instance on every format call rather than
	 * copied into the format.
	 */
	private double FACTOR = 1E10;

	public void setFactor(double factorArg)
	{
		this.FACTOR = factorArg;
	}

	public APPHSmallLogAxis(String label)
	{
		super(label);

		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setExponentSeparator("E");
		symbols.setDecimalSeparator('.');

		// set default format to something similar to 1E00
		DecimalFormat format = new DecimalFormat("0.#E0#");
		format.setDecimalFormatSymbols(symbols);
		this.setNumberFormatOverride(format);
	}

	public APPHSmallLogAxis(String label, double factorArg)
	{
		super(label);

		this.FACTOR = factorArg;

		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setExponentSeparator("E");
		symbols.setDecimalSeparator('.');

		// set default format to something similar to 1E00, scaled down by the factor
		DecimalFormat format = new DecimalFormat("0.#E0#")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition)
			{
				// Only the shown number changes, not where the tick sits: with a factor of 1E10, a
				// tick at 1E11 is formatted as the value 10.
				return super.format(number/APPHSmallLogAxis.this.FACTOR, result, fieldPosition);
			}
		};
		format.setDecimalFormatSymbols(symbols);
		this.setNumberFormatOverride(format);
	}

	@Override
	protected java.util.List<NumberTick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge)
    {
        Range range = getRange();
        List<NumberTick> ticks = new ArrayList<NumberTick>();

		// For example, with base 10 and a range of 2E10 to 5E11, floor(10.30) = 10 and ceil(11.70)
		// = 12 give powers 10 and 11; the labelled candidates are 1E11 and 1E12, and only 1E11 is
		// in range.
		double smallestPower = Math.floor(calculateLog(getLowerBound()));
        double largestPower = Math.ceil(calculateLog(getUpperBound()));

        for (int i = (int) smallestPower; i < largestPower; i++) {
            double power = Math.pow(getBase(), i);
            for (double mantissa = 1.0; mantissa <= getBase(); mantissa++)
            {
            	String tickTxt = Helper.convertAttributedString2String(this.createTickLabel(mantissa*power));

				if(mantissa == getBase())
				{
					// only the base ticks get a label
					if (range.contains(mantissa * power))
						ticks.add(new NumberTick(
								new Double(mantissa * power)
								, tickTxt
								, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				}
				else
				{
					tickTxt = "";
					// check if the value is inside the range.
					if (range.contains(mantissa * power))
						ticks.add(new NumberTick(
								new Double(mantissa * power)
								, tickTxt
								, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				}

            }
        }
        return ticks;
    }

	@Override
    protected java.util.List<NumberTick> refreshTicksVertical(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge)
    {
        Range range = getRange();
        List<NumberTick> ticks = new ArrayList<NumberTick>();

		double smallestPower = Math.floor(calculateLog(getLowerBound()));
        double largestPower = Math.ceil(calculateLog(getUpperBound()));

        for (int i = (int) smallestPower; i < largestPower; i++) {
            double power = Math.pow(getBase(), i);
            for (double mantissa = 1.0; mantissa <= getBase(); mantissa++)
            {
            	// Vertical labels also come from createTickLabel, so they use the installed,
            	// possibly scaled, format, and the ticks keep BASELINE_RIGHT anchors for a side
            	// axis.
            	String tickTxt = Helper.convertAttributedString2String(this.createTickLabel(mantissa*power));
				if(mantissa == getBase())
				{
					// only the base ticks get a label
					if (range.contains(mantissa * power))
						ticks.add(new NumberTick(
								new Double(mantissa * power)
								, tickTxt
								, TextAnchor.BASELINE_RIGHT, TextAnchor.CENTER, 0.0));
				}
				else
				{
					tickTxt = "";
					// check if the value is inside the range.
					if (range.contains(mantissa * power))
						ticks.add(new NumberTick(
								new Double(mantissa * power)
								, tickTxt
								, TextAnchor.BASELINE_RIGHT, TextAnchor.CENTER, 0.0));
				}

            }
        }
        return ticks;
    }

	public double getFactor()
	{
		return FACTOR;
	}
}
