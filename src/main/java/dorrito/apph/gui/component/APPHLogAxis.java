/*
 * Logarithmic JFreeChart axis whose tick candidates are each power of the base from floor(log of
 * the lower bound) up to below ceil(log of the upper bound), multiplied by mantissas 1 to the
 * base, and kept only when inside the range. Horizontally, only ticks whose mantissa equals the
 * base carry a label, whatever the range width. Vertical ticks show plain decimals with just
 * enough fraction digits.
 */
package dorrito.apph.gui.component;

import dorrito.apph.threadmanager.Helper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/*
 * Completely override the std refreshTicks-function of JFreeChart
 */


public class APPHLogAxis extends LogAxis
{

	private static final long serialVersionUID = 1L;

	public APPHLogAxis(String label)
	{
		super(label);

		// English symbols fix '.' as the decimal separator for labels built through
		// createTickLabel, which are the horizontal ones.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setExponentSeparator("E");
		symbols.setDecimalSeparator('.');

		// set default format to something similar to 1E00
		DecimalFormat format = new DecimalFormat("0.#E0#");
		format.setDecimalFormatSymbols(symbols);
		this.setNumberFormatOverride(format);
	}

	@Override
	protected java.util.List<NumberTick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge)
    {
        Range range = getRange();
        List<NumberTick> ticks = new ArrayList<NumberTick>();

		double smallestPower = Math.floor(calculateLog(getLowerBound()));
        double largestPower = Math.ceil(calculateLog(getUpperBound()));

        // For example, with base 10 and a range of 3 to 40, floor(0.48) = 0 and ceil(1.60) = 2
        // give powers 0 and 1; the labelled candidates are 10 and 100, and only 10 lies in range.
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
					// check if the value is inside the range.
					if (range.contains(mantissa * power))
						ticks.add(new NumberTick(
								new Double(mantissa * power)
								, ""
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
            	// The number of decimals is minus floor(log10(value)), never below 0: 0.004 gets 3
            	// and prints 0.004, while 20 gets 0; formatting uses the default locale.
            	int digits = (int) -Math.floor(Math.log10(mantissa*power));
            	if(digits<0)
            		digits = 0;
            	String tickTxt = String.format(String.format("%%.%df", digits), mantissa * power);

                // check if the value is inside the range.
                if (range.contains(mantissa * power))
                    ticks.add(new NumberTick(
                            new Double(mantissa * power), tickTxt
                            , TextAnchor.BASELINE_RIGHT, TextAnchor.CENTER, 0.0));
            }
        }
        return ticks;
    }
}
