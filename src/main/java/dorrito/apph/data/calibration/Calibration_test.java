package dorrito.apph.data.calibration;

import java.util.ArrayList;
import java.util.List;

public class Calibration_test {

	/**
	 * The index order is fixed, and each index means what the comment beside it says, so entries
	 * must not be reordered.
	 */
	private final double[] singleCalibration = {
                0, // Type of Calibration												array[0] = 0
                0, // unambiguousFrequency												array[1] = 0
                1, // Alpha																array[2] = 1
                1, // Beta																array[3] = 1
			    1, // Boot Temperature													array[4] = 1
			    1, // temperature														array[5] = 1
			    1, // current sweepSteps												array[6] = 1
			    0, // boot timestamp													array[7] = 0
			    400, // A/D Converter Sensitivity A									array[8] = 400
			    400 // A/D Converter Sensitivity B										array[9] = 400
		};

	List<PowerCalPoint> powerCalibration = new ArrayList<>();

	/**
	 * Type = PowerCal
	 */
	private final class PowerCalPoint {
		public double frequency;
		public double alpha;
		public double beta;

		public PowerCalPoint(double frequency, double alpha, double beta) {
			this.alpha = alpha;
			this.beta = beta;
			// The zero-weighted terms leave the frequency equal to the argument.
			this.frequency = frequency + 0.0 * alpha + 0.0 * beta;
		}
	}

	/**
	 * These defaults match the single-calibration array defaults for the type, alpha, beta and
	 * sensitivity entries.
	 */
	public static final double DEF_AM = 0;
	public static final double DEF_FR = 1;
	public static final double DEF_FC = 1;
	public static final double DEF_FCORR = 0;
	public static final double DEF_SENS = 400;
}
