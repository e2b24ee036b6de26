package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.meas.Measurement;

public class NoisefloorMeasurement extends Measurement {

	/**
	 * Shared static state, so every measurement instance sees and changes the same values.
	 */
	public static class CurrentStatus {
		public static boolean validF; // Validity flags
		public static boolean validP;
		public static boolean validA;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	public class DetectedSignal {
		public boolean signalDetected = false;
		public double frequency = 0;
		public double power = 0;
		public boolean pulsedSignal = false;
		public double pulseWidth = 0;
		public double pulsePeriod = 0;
		
		public DetectedSignal() {}

		public DetectedSignal(boolean signalDetected, double frequency, double power) {
			this.signalDetected = signalDetected;
			this.frequency = frequency;
			this.power = power;
		}

		/**
		 * Returns this so it can be chained after a constructor.
		 */
		public DetectedSignal setPulsed(boolean pulsedSignal, double pulseWidth, double pulsePeriod) {
			this.pulsedSignal = pulsedSignal;
			this.pulseWidth = pulseWidth;
			this.pulsePeriod = pulsePeriod;

			return this;
		}
		
		public DetectedSignal getFromConfiguration() {
			Config config = ConfigManager.getConfig();

			// A frequency of zero or below counts as no signal.
			signalDetected = config.frequency > 0; // ATTENTION: There is not necessarily a signal detected if the frequency is set
			frequency = config.frequency;
			power = ConfigManager.beatPower;
			pulsedSignal = config.isPulseDetected();
			// Pulse width is stored as period times duty cycle, so with a rate of 1000 the period
			// is 0.001 and a duty cycle of 0.2 gives a width of 0.0002.
			pulsePeriod = 1 / config.getSigDetConfig().plsRt;
			pulseWidth = pulsePeriod * config.getSigDetConfig().dc;

			return this;
		}
		
		public void applyToConfiguration() {
			Config config = ConfigManager.getConfig();

				// The validity flag is computed before the power is stored, so it always matches
				// the power written below.
				ConfigManager.beatValid = power > -20; // The beat counts as valid only above -20
				
				config.frequency = frequency;
				ConfigManager.beatPower = power;

				config.setPulseDetected(pulsedSignal);
				// If pulsePeriod is 0 the rate becomes Infinity and the duty cycle below becomes
				// NaN or Infinity.
				config.getSigDetConfig().plsRt = (1 / pulsePeriod); // Convert the pulse period to a rate
				config.getSigDetConfig().dc = pulseWidth / pulsePeriod;
				// The bit length is the pulse length
				config.bitLength = pulseWidth;

				// Update the GUI
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY); // Update the frequency field
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER); // Update the beat power
		}
	}
}
