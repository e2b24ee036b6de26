/*
 * Holds one process-wide calibration in static state and records when each region of it was last
 * set. Every setter forwards to the shared Calibration object and then stamps the matching date
 * with the current time; getDateStr reads those dates back. reset discards both the calibration
 * and all dates, and resetCreationDates overwrites only the dates already set.
 */
package dorrito.apph.data.calibration;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.APDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Calibrator {

	public static APDevice selectedAPSIN = null;

	/**
	 * Starts empty and is replaced only by reset; all setters mutate this same instance.
	 */
	private static Calibration currentCal = new Calibration(Calibration.Content.EMPTY);

	/**
	 * A date stays null until its setter first runs, and getDateStr reports null as "none".
	 */
	private static Calendar dateSingle = null;
	private static Calendar dateGain = null;
	private static Calendar dateAdvGain = null;
	private static Calendar datePower = null;
	private static Calendar datePowerMulti = null;

	public static void reset() {
		datePowerMulti = null;
		datePower = null;
		dateAdvGain = null;
		dateGain = null;
		dateSingle = null;

		currentCal = new Calibration(Calibration.Content.EMPTY);
	}

	public enum CalibrationRegion {
		SINGLE, GAIN, ADV_GAIN, POWER, POWER_MULTI
	}

	public static String getDateStr(CalibrationRegion region) {
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// callers.
		final SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		switch (region) {
			case SINGLE:
				// A time of 0 ms also reads as "none", so resetCreationDates(0) makes every
				// stamped region show "none".
				return dateSingle != null && dateSingle.getTimeInMillis() != 0l ? day.format(dateSingle.getTime()) : "none";
			case GAIN:
				return dateGain != null && dateGain.getTimeInMillis() != 0l ? day.format(dateGain.getTime()) : "none";
			case POWER:
				return datePower != null && datePower.getTimeInMillis() != 0l ? day.format(datePower.getTime()) : "none";
			case POWER_MULTI:
				return datePowerMulti != null && datePowerMulti.getTimeInMillis() != 0l ? day.format(datePowerMulti.getTime()) : "none";
			case ADV_GAIN:
				return dateAdvGain != null && dateAdvGain.getTimeInMillis() != 0l ? day.format(dateAdvGain.getTime()) : "none";
		}

		// Reached only for a constant not listed above; each of the five current constants returns
		// inside the switch.
		return "invalid region";
	}

	/**
	 * The three string getters return the same full calibration text, not only their own region.
	 */
	public static String getSingleCalStr() {
		return currentCal.toString();
	}

	public static String getGainCalStr() {
		return currentCal.toString();
	}

	public static String getPowerCalStr() {
		return currentCal.toString();
	}

	public static void setGainCal(final List<double[]> gainCalTableMix, final double[] attenuations) {
		currentCal.setGainCalMix(gainCalTableMix, attenuations);
		dateGain = Calendar.getInstance();
	}

	/**
	 * The three advanced gain setters share dateAdvGain, so its date shows whichever ran last.
	 */
	public static void setAdv1GGainCal(final List<double[]> gainCalTableAdv1G, final double[] attenuations) {
		currentCal.setGainCalAdv1G(gainCalTableAdv1G, attenuations);
		dateAdvGain = Calendar.getInstance();
	}

	public static void setAdv1GPreGainCal(final List<double[]> gainCalTableAdv1GPre, final double[] attenuations) {
		currentCal.setGainCalAdv1GPre(gainCalTableAdv1GPre, attenuations);
		dateAdvGain = Calendar.getInstance();
	}

	public static void setAdv3GGainCal(final List<double[]> gainCalTableAdv3G, final double[] attenuations) {
		currentCal.setGainCalAdv3G(gainCalTableAdv3G, attenuations);
		dateAdvGain = Calendar.getInstance();
	}

	public static void setPowerCal(List<double[]> powerCalTable) {
		currentCal.setPowerCal(powerCalTable);
		datePower = Calendar.getInstance();
	}

	public static void addNewPowerCalTable(ArrayList<double[]> powerCalTable, double minFrequency, double maxFrequency, double maxPowerOffset, int attenuation) {
		currentCal.addNewPowerCal(powerCalTable, minFrequency, maxFrequency, maxPowerOffset, attenuation);
		datePowerMulti = Calendar.getInstance();
	}

	public static void setSingleCal(double[] singleCal) {
		currentCal.setSingleCal(singleCal);
		dateSingle = Calendar.getInstance();
	}

	/**
	 * Sensitivity calibration stamps dateSingle, so its date mixes with the single calibration's.
	 */
	public static void setSensCal(double[] sensCal) {
		currentCal.setSensCal(sensCal);
		dateSingle = Calendar.getInstance();
	}

	public static Calibration cloneCalibration() {
		return currentCal.cloneCalibration();
	}

	/**
	 * Dates still null are left alone and keep reading "none".
	 */
	public static void resetCreationDates(long timeMillis) {
		if (dateSingle != null) {
			dateSingle.setTimeInMillis(timeMillis);
		}
		if (dateGain != null) {
			dateGain.setTimeInMillis(timeMillis);
		}
		if (dateAdvGain != null) {
			dateAdvGain.setTimeInMillis(timeMillis);
		}
		if (datePower != null) {
			datePower.setTimeInMillis(timeMillis);
		}
		if (datePowerMulti != null) {
			datePowerMulti.setTimeInMillis(timeMillis);
		}
	}

	public static String convertToString() {
		return currentCal.convertToString();
	}

	public static double[] getSingleCal() {
		return currentCal.getSingleCal();
	}
}
