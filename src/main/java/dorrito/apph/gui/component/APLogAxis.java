/*
 * Logarithmic JFreeChart axis with its own tick generation. For each power of the base that covers
 * the axis range, it proposes ticks at mantissa 1 up to the base times that power and keeps those
 * inside the range. Horizontal ticks are labelled through the axis number format, with labels
 * blanked except at the base on wide ranges. Vertical ticks get plain decimal labels with just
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

public class APLogAxis extends LogAxis
{

	private static final long serialVersionUID = 1L;

	public APLogAxis(String label)
	{
		super(label);

		// English symbols with a '.' decimal separator keep the horizontal labels independent of
		// the default locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
		symbols.setExponentSeparator("E");
		symbols.setDecimalSeparator('.');

		// set default format to something similar to 1E00
		DecimalFormat format = new DecimalFormat("0.#E0#");
		format.setDecimalFormatSymbols(symbols);
		this.setNumberFormatOverride(format);
	}

	@SuppressWarnings("unused")
	@Override
	protected java.util.List<NumberTick> refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge)
    {
        Range range = getRange();
        List<NumberTick> ticks = new ArrayList<NumberTick>();
        // With base 10 and a range of 0.5 to 200, the powers run from floor(-0.30) = -1 up to but
        // not including ceil(2.30) = 3, so the candidates span 0.1 to 1000 before the range
        // filter.
        double smallestPower = Math.floor(calculateLog(getLowerBound()));
        double largestPower = Math.ceil(calculateLog(getUpperBound()));

        // label only the base ticks, if the range is wide
        boolean showBaseTick = (range.getLowerBound() * 50.0 < range.getUpperBound()) ? true : false;

        for (int i = (int) smallestPower; i < largestPower; i++) {
            double power = Math.pow(getBase(), i);
            for (double mantissa = 1.0; mantissa <= getBase(); mantissa++)
            {
                double d = (mantissa * power);
                String tickTxt = Helper.convertAttributedString2String(this.createTickLabel(d));

                // A range is wide when its upper bound exceeds 50 times its lower bound: 1 to 100
                // keeps labels only at 10 and 100, while 2 to 50 labels every tick.
                if (showBaseTick && mantissa != getBase())
                    tickTxt = "";
                // check if the value is inside the range.
                if (range.contains(mantissa * power))
                    ticks.add(new NumberTick(new Double(d), tickTxt, TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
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
            for (double mantissa = 1.0; mantissa <= getBase(); mantissa++) {

            	// The number of fraction digits is minus the floor of log10 of the value, clipped
            	// at 0: 0.03 gives 2 digits and prints 0.03, while 5 and 300 give 0; this
            	// String.format call uses the default locale, not the axis format.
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
