/*
 * Holds application-wide constants: circuit and voltage limits, display format strings, button
 * state colors and time spans.
 */
package dorrito.apph.config;

import dorrito.apph.gui.component.DefaultComponents;

import java.awt.Color;
import java.time.Duration;

public class Const
{
	public static final double LOOP_R1_AT_1PPM = 2400;
	public static final double LOOP_R2_AT_10MHZ = 30e3;
	public static final double LOOP_R3 = 250;
	public static final int LOOP_C_DEFAULT = 2;

	public static final double V_SUPPLY_MIN = 0;
	public static final double V_SUPPLY_MAX = 5;
	public static final double V_TUNE_MIN = -5;
	public static final double V_TUNE_MAX = 22;

	public static final double TUNE_SLOPE = 9.4;
	public static final double TUNE_ORDINATE = -5;

	public static final double FREQSEARCH_ROUNDING_FACT = 1e5;

	/*
	 * Prescaler
	 */
	public static final double PRESCALER_THRESHOLD_APIS = 2.2e9;
	public static final double PRESCALER_THRESHOLD_IS6G = 0.4e9;
	/*
	 * Formats
	 */
	public static final String STR_D = "%d";
	/**
	 * Format patterns for String.format; for example, STR_P2F renders 3.14159 as 3.14.
	 */
	public static final String STR_P0F = "%.0f";
	public static final String STR_P1F = "%.1f";
	public static final String STR_P2F = "%.2f";
	public static final String STR_P3F = "%.3f";
	public static final String STR_P6F = "%.6f";
	public static final String STR_OFF = "OFF";
	public static final String STR_ON = "ON";
	public static final double CALIBRATION_NOISECAL_EXPECTED = -137.;

	/*
	 * ENABLE/DISABLE Color
	 */
	public static final Color DEFAULT_BACKGROUND = DefaultComponents.getDefaultButtonBackground();
	/**
	 * RGB triples passed to java.awt.Color, each component from 0 to 255.
	 */
	public static final Color ENABLE_COLOR = new Color(141, 201, 135);
	public static final Color ENABLE_WAIT_COLOR = new Color(255, 192, 3);
	public static final Color ENABLE_STOP_COLOR = new Color(242, 160, 160); // light red
	public static final Color ENABLE_TRIGGER_COLOR = new Color(150, 180, 255);
	public static final Color DISABLE_COLOR = new Color(230, 230, 230);
	/**
	 * Reuses DEFAULT_BACKGROUND, which is declared earlier and so is already set, since static
	 * fields initialize in textual order. DEFAULT_BACKGROUND itself calls into DefaultComponents
	 * when Const is first loaded.
	 */
	public static final Color DISABLE_SUPPLY_COLOR = DEFAULT_BACKGROUND;
	

	/*
	 * Tests
	 */
	public static final long LN_WAITING_TIME_MS = 300000; // waiting time (5 minutes)

	/*
	 * TIME
	 */
	public static final int MS = 1;
	/**
	 * Time units in milliseconds: SEC is 1000 MS and MIN is 60 SEC, so LN_WAITING_TIME_MS above
	 * equals 5 * MIN.
	 */
	public static final int SEC = 1000;
	public static final int MIN = 60000;

	/* Frequency search settings */
	public static final boolean DISABLE_FREQUENCY_SEARCH = false;
	/**
	 * Twenty seconds, stored as 20000 milliseconds. LN_WARMUP_TIME below differs: it holds 300
	 * seconds, not milliseconds.
	 */
	public static final int TIMEOUT_FREQUENCY_SEARCH  = 20 * Const.SEC;
	
	/*
	 * LN warm-up time in seconds
	 */
    public static final long LN_WARMUP_TIME = Duration.ofMinutes(5).getSeconds();
}
