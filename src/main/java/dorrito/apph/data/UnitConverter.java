/*
 * Formats frequencies, times, currents and generic values as text with an SI prefix and a
 * localized unit. Most entry points reject NaN and infinity with an empty string, then go through
 * val2Str, which picks a prefix with getPrefixMultiplier and getPrefix and sizes the digits from
 * the precision.
 */
package dorrito.apph.data;

import dorrito.apph.config.language.Lang;
import dorrito.apph.security.Log;

public class UnitConverter {

	public static String freq2Str(double frequency) {
		if (Double.isNaN(frequency) || Double.isInfinite(frequency)) return "";
		// The precision is the count of integer digits, e.g. 2.4e9 gives floor(9.38)+1 = 10, so
		// val2Str prints "2.400000000 GHz" with ten significant digits.
		return val2Str(frequency, (int) Math.log10(frequency) + 1, Lang.get(Lang.Str.UNIT_HZ));
	}

	public static String val2StrPrecision1(double value, String unit) {
		if(Double.isNaN(value) || Double.isInfinite(value)) return "";
		return val2Str(value, (int) Math.log10(value) + 1, unit);
	}

	public static String time2Str(double time) {
		// The input is in seconds and is converted to milliseconds so the thresholds below read in
		// ms, e.g. 90 s becomes 90000 ms and prints 1.5 minutes.
		time *= 1e3;

		String string = "";

		if (Math.abs(time) > 3_600_000.0) {

			// hours
			string = String.format("%.1f%s", (time / 3_600_000.0), Lang.get(Lang.Str.UNIT_HOUR));

		} else if (Math.abs(time) > 60_000.0) {

			// minutes
			string = String.format("%.1f%s", (time / 60_000.0), Lang.get(Lang.Str.UNIT_MINUTE));

		} else if (Math.abs(time) > 10_000.0) {

			// seconds
			string = String.format("%.0f%s", (time / 1e3), Lang.get(Lang.Str.UNIT_SECOND));

		} else if (Math.abs(time) > 1_000.0) {

			// seconds
			string = String.format("%.1f%s", (time / 1e3), Lang.get(Lang.Str.UNIT_SECOND));

		} else if (Math.abs(time) > 100.0) {
			// seconds
			string = String.format("%.2f%s", (time / 1e3), Lang.get(Lang.Str.UNIT_SECOND));

		} else if (Math.abs(time) > 1.0) {
			// milliseconds
			string = String.format("%.1f%s", (time), Lang.get(Lang.Str.UNIT_MILLISECOND));

		} else if (Math.abs(time) > 0.001) {
			// microseconds
			string = String.format("%.1f%s", (time * 1e3), Lang.get(Lang.Str.UNIT_MICROSECOND));

		} else if (Math.abs(time) > 0.000001) {
			// nanoseconds
			string = String.format("%.1f%s", (time * 1e6), Lang.get(Lang.Str.UNIT_NANOSECOND));

		} else if (Math.abs(time) > 0.000000001) {
			// picoseconds
			string = String.format("%.1f%s", (time * 1e9), Lang.get(Lang.Str.UNIT_PICOSECOND));

		} else {
			// femtoseconds
			string = String.format("%.2f%s", (time * 1e12), Lang.get(Lang.Str.UNIT_FEMTOSECOND));
		}

		return string;
	}

	public static String curr2Str(double current, int precision) {

		// Zero is handled here because val2Str would print "0 " followed by the ampere unit
		// instead of milliamperes.
		if (current == 0.0) {
			return "0.0 " + Lang.get(Lang.Str.UNIT_MILLIAMPERE);
		}

		String string = val2Str(current, precision, Lang.get(Lang.Str.UNIT_AMPERE));

		return string;
	}

	public static String val2Str(double value, int precision, String unit) {
		if(Double.isNaN(value) || Double.isInfinite(value)) return "";
		return String.format("%s%s", val2Str(value, precision), unit);
	}

	public static String val2Str(double value, int precision) {

		// Zero has no logarithm, so it returns early; the trailing space keeps the spacing before
		// an appended unit.
		if (value == 0.0) {
			return "0 ";
		}

		int precA = getPrefixMultiplier(value);
		String prefix = getPrefix(precA); // e.g. 'k'
		double currConv = value / Math.pow(10.0, precA);

		// Each pattern's digits after the point are precision minus the integer digits of its
		// range, so about precision significant digits show. E.g. precision 3 gives "%3.0f",
		// "%2.1f" and "%1.2f", so 4700 becomes 4.7 with prefix k and prints "4.70 k".
		String form3 = String.format("%%%d.%df %%s", Math.max(1, Math.min(3, precision + 1)), Math.max(0, precision - 3));
		String form2 = String.format("%%%d.%df %%s", Math.max(1, Math.min(2, precision + 1)), Math.max(0, precision - 2));
		String form1 = String.format("%%%d.%df %%s", Math.max(1, Math.min(1, precision + 1)), Math.max(0, precision - 1));

		if (Math.abs(currConv) >= 100.0) {
			return String.format(form3, currConv, prefix);
		} else if (Math.abs(currConv) >= 10.0) {
			return String.format(form2, currConv, prefix);
		} else if (Math.abs(currConv) >= 1.0) {
			return String.format(form1, currConv, prefix);
		} else {
			return String.format(form1, currConv, prefix);
		}
	}

	/**
	 * Groups exponents in steps of three from -21 to 23; anything else is logged and gives "x".
	 */
	public static String getPrefix(int pm) {
		switch (pm) {
			case -21:
			case -20:
			case -19:
				return "z";
			case -18:
			case -17:
			case -16:
				return "a";
			case -15:
			case -14:
			case -13:
				return "f";
			case -12:
			case -11:
			case -10:
				return "p";
			case -9:
			case -8:
			case -7:
				return "n";
			case -6:
			case -5:
			case -4:
				return "\u00B5";
			case -3:
			case -2:
			case -1:
				return "m";
			case 0:
			case 1:
			case 2:
				return "";
			case 3:
			case 4:
			case 5:
				return "k";
			case 6:
			case 7:
			case 8:
				return "M";
			case 9:
			case 10:
			case 11:
				return "G";
			case 12:
			case 13:
			case 14:
				return "T";
			case 15:
			case 16:
			case 17:
				return "P";
			case 18:
			case 19:
			case 20:
				return "E";
			case 21:
			case 22:
			case 23:
				return "Z";
			default:
				Log.e("unknown prefixMultiplier: %d", pm);
		}
		return "x";
	}

	public static int getPrefixMultiplier(double value) {
		// Rounds the exponent down to a multiple of three; adding 99 keeps the quotient positive
		// so the int cast floors it. E.g. 0.005 gives (-2.3+99)/3 = 32.2, cast to 32, then 96-99 =
		// -3, prefix m.
		return (int) ((Math.log10(Math.abs(value)) + 99) / 3) * 3 - 99;
	}
}
