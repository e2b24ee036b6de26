package dorrito.apph.data.plot;

import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

import java.io.Serializable;

/**
 * Dataset for a VCO characterization measurement
 *
 */
public class VCODataset extends Dataset implements Serializable {

	/**
	 * Fixed serial ID for stored objects of this class.
	 */
	private static final long serialVersionUID = 7281346326750329570L;

	/**
	 * Check if the given {@link PlotMeasurementType} is compatible with {@link VCODataset}
	 * @param eType
	 * @return
	 */
	public static boolean isCompatibleWith(PlotMeasurementType eType) {
		// Only the VCO characterization type matches; a null type throws a NullPointerException.
		switch (eType) {
		case VCO_CHARACTERIZATION:
			return true;

		default:
			return false;
		}
	}
}
