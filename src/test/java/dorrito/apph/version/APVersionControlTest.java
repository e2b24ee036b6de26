/*
 * Checks firmware version ordering: fields compare as numbers (0.10.0 ranks above 0.4.21), a beta
 * ranks below its release, null never counts as newer, and isFWCompatible accepts 1.0.0 but not
 * 0.3.9.
 */
package dorrito.apph.version;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class APVersionControlTest {

	@Test
	void firmwareComparisonOrdersByMajorMinorMicroAndBeta() {
		assertTrue(APVersionControl.isFirmwareNewerOrEqual("0.4.21", "0.4.21"));
		assertTrue(APVersionControl.isFirmwareNewerOrEqual("0.10.0", "0.4.21"));
		assertFalse(APVersionControl.isFirmwareNewerOrEqual("0.4.20", "0.4.21"));
		// a beta is older than its release
		assertFalse(APVersionControl.isFirmwareNewerOrEqual("0.4.21beta2", "0.4.21"));
		assertFalse(APVersionControl.isFirmwareNewerOrEqual(null, "0.4.21"));
		assertTrue(APVersionControl.isFWCompatible("1.0.0"));
		assertFalse(APVersionControl.isFWCompatible("0.3.9"));
	}
}
