/*
 * Defines the unit and axis-scale enums that samples use. Each eUnit and eScale constant carries
 * an explicit integer code, separate from its ordinal, which getUnit and getScale map back to a
 * constant, falling back to a default for unknown codes. toString gives a display name, localized
 * through Lang for units. A static map built from those names when the enum is first loaded lets
 * getEnumByString find a constant by that name. DisguisedUnit pairs the two dBc units with a
 * localized label.
 */
package dorrito.apph.data;

import dorrito.apph.config.language.Lang;

import java.util.HashMap;
import java.util.Map;

public interface ISample {

	public enum eUnit {
		V(0), mV(1), W(2), mW(3), s(4), degree(14),
		V_fft(5), mV_fft(6), dBm_p_Hz(7), dBV_p_Hz(8),dBV2_p_Hz(17), dBc_p_Hz(9), dBc(16), nV_p_sqrt_Hz(10), Hz(
				11), MHz(18), dB(15), mA(19), MHz_p_V(20),dBm(21),
		defaultUnit(12), NO_CHANGE(13),
		NO_UNIT(-1), Hz_p_V(22), A(23), ppm(24), ppm_p_V(25), nV(26);

		/**
		 * Explicit code used by getInt, getUnit and getName; it differs from the ordinal, e.g.
		 * degree has code 14 but is sixth in declaration order.
		 */
		int index;

		/**
		 * Keyed by the localized display name and filled once when the enum is first loaded, so a
		 * later language change does not rekey it.
		 */
		private static Map<String, eUnit> EnumByString = new HashMap<>();

		static {
			// Names shared by several constants keep the last one put: V_fft overwrites V since
			// both use UNIT_VOLT, mV_fft overwrites mV, and NO_UNIT ends up under " " after
			// defaultUnit and NO_CHANGE.
			for (eUnit eu : eUnit.values())
				EnumByString.put(eu.toString(), eu);
		}

		eUnit(int index) {
			this.index = index;
		}

		public int getInt() {
			return index;
		}

		@Override
		public String toString() {
			return getName();
		}

		/**
		 * Returns the declared constant name, e.g. "dBm_p_Hz", unlike toString, which gives the
		 * display name.
		 */
		public String toEnumString() {
			return super.toString();
		}

		/**
		 * Any code without a case, including 13 of NO_CHANGE, returns defaultUnit.
		 */
		public static eUnit getUnit(int unit) {
			switch (unit) {
				case 0:
					return V;
				case 1:
					return mV;
				case 2:
					return W;
				case 3:
					return mW;
				case 4:
					return s;
				case 5:
					return V_fft;
				case 6:
					return mV_fft;
				case 7:
					return dBm_p_Hz;
				case 8:
					return dBV_p_Hz;
				case 9:
					return dBc_p_Hz;
				case 10:
					return nV_p_sqrt_Hz;
				case 11:
					return Hz;
				case 12:
					return defaultUnit;
				case 14:
					return degree;
				case 15:
					return dB;
				case 16:
					return dBc;
				case 17:
					return dBV2_p_Hz;
				case 18:
					return MHz;
				case 19:
					return mA;
				case 20:
					return MHz_p_V;
				case 21:
					return dBm;
				case 22:
					return Hz_p_V;
				case 23:
					return A;
				case 24:
					return ppm;
				case 25:
					return ppm_p_V;
				case 26:
					return nV;
				case -1:
					return NO_UNIT;
			}
			return defaultUnit;
		}

		/**
		 * Chosen by code rather than by constant, so V and V_fft both render as the volt string;
		 * compound units join localized parts, e.g. code 10 gives the nanovolt string, "/√", then
		 * the hertz string.
		 */
		public String getName() {
			switch (index) {
				case 0:
					return Lang.get(Lang.Str.UNIT_VOLT);
				case 1:
					return Lang.get(Lang.Str.UNIT_MILLIVOLT);
				case 2:
					return Lang.get(Lang.Str.UNIT_WATT);
				case 3:
					return Lang.get(Lang.Str.UNIT_MILLIWATT);
				case 4:
					return Lang.get(Lang.Str.UNIT_SECOND);
				case 5:
					return Lang.get(Lang.Str.UNIT_VOLT);
				case 6:
					return Lang.get(Lang.Str.UNIT_MILLIVOLT);
				case 7:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_DBM), Lang.get(Lang.Str.UNIT_HZ));
				case 8:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_DBV), Lang.get(Lang.Str.UNIT_HZ));
				case 9:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_DBC), Lang.get(Lang.Str.UNIT_HZ));
				case 10:
					return String.format("%s/√%s", Lang.get(Lang.Str.UNIT_NANOVOLT), Lang.get(Lang.Str.UNIT_HZ));
				case 11:
					return Lang.get(Lang.Str.UNIT_HZ);
				case 12:
					return " ";
				case 14:
					return "°";
				case 15:
					return Lang.get(Lang.Str.UNIT_DB);
				case 16:
					return Lang.get(Lang.Str.UNIT_DBC);
				case 17:
					return String.format("%s/√%s", Lang.get(Lang.Str.UNIT_DBV), Lang.get(Lang.Str.UNIT_HZ));
				case 18:
					return Lang.get(Lang.Str.UNIT_MHZ);
				case 19:
					return Lang.get(Lang.Str.UNIT_MILLIAMPERE);
				case 20:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_VOLT));
				case 21:
					return Lang.get(Lang.Str.UNIT_DBM);
				case 22:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_VOLT));
				case 23:
					return Lang.get(Lang.Str.UNIT_AMPERE);
				case 24:
					return Lang.get(Lang.Str.UNIT_PPM);
				case 25:
					return String.format("%s/%s", Lang.get(Lang.Str.UNIT_PPM), Lang.get(Lang.Str.UNIT_VOLT));
				case 26:
					return String.format("%s", Lang.get(Lang.Str.UNIT_NANOVOLT));
				default:
					return " ";
			}
		}

		/**
		 * Returns null when no display name matches.
		 */
		public static eUnit getEnumByString(String code) {
			return EnumByString.get(code);
		}

	}

	public enum DisguisedUnit {
		dBc_p_Hz(ISample.eUnit.dBc_p_Hz, Lang.get(Lang.Str.PLOT_WIN_SPUR_RAW)),
		dBc(ISample.eUnit.dBc, Lang.get(Lang.Str.PLOT_WIN_SPUR_HZEQ));

		public eUnit unit;
		public String desc;

		DisguisedUnit(eUnit unit, String desc) {
			this.desc = desc;
			this.unit = unit;
		}

		@Override
		public String toString() {
			return desc;
		}

		/**
		 * Only dBc maps to dBc; every other unit, dBc_p_Hz included, yields dBc_p_Hz, and a null
		 * unit throws NullPointerException from the switch.
		 */
		public static DisguisedUnit getDisguisedUnit(eUnit unit) {
			switch (unit) {
				case dBc:
					return dBc;
				case dBc_p_Hz:
					return dBc_p_Hz;
				default:
					return dBc_p_Hz;
			}
		}

	}

	public enum eScale {
		LOG(0), LIN(1), DEFAULT(2), NO_CHANGE(3);

		int index;

		private static Map<String, eScale> EnumByString = new HashMap<>();

		static {
			// Names here are fixed strings, so getEnumByString("linspace") returns LIN regardless
			// of language.
			for (eScale eu : eScale.values())
				EnumByString.put(eu.toString(), eu);
		}

		eScale(int index) {
			this.index = index;
		}

		public int getInt() {
			return index;
		}

		@Override
		public String toString() {
			return getName();
		}

		public String toEnumString() {
			return super.toString();
		}

		/**
		 * Unknown codes fall back to DEFAULT.
		 */
		public static eScale getScale(int scale) {
			switch (scale) {
				case 0:
					return LOG;
				case 1:
					return LIN;
				case 2:
					return DEFAULT;
				case 3:
					return NO_CHANGE;
			}
			return DEFAULT;
		}

		public String getName() {
			switch (index) {
				case 0:
					return "logspace";
				case 1:
					return "linspace";
				case 2:
					return "default";
				case 3:
					return "none";
				default:
					return "?";
			}
		}

		public static eScale getEnumByString(String code) {
			return EnumByString.get(code);
		}
	}

}
