/*
 * Dataset subclass tagged as spectrum monitoring when built. Its static check returns true only
 * for SPECTRUM_MONITORING and false for any other type.
 */
package dorrito.apph.data.plot;

import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

public class SpectrumDataset extends Dataset {

	public SpectrumDataset() {
		super();
		setDatasetSource(PlotDataset2.PlotMeasurementType.SPECTRUM_MONITORING);
	}

	/**
	 * A null measType makes the switch throw NullPointerException.
	 */
	public static boolean isCompatibleWith(PlotMeasurementType measType) {
		
		switch(measType) {
			case ABSOLUTE_PHASENOISE:
			case ABSOLUTE_PHASENOISE_HIGHDRIFT:
			case ADDITIVE_PHASENOISE:
			case AMPLITUDE_NOISE:
			case BASEBAND:
			case TIME_STABILITY:
			case TRANSIENT_ANALYSIS:
			case TRANSIENT_ANALYSIS_BURST:
			case VCO_CHARACTERIZATION:
				return false;
			case SPECTRUM_MONITORING:
				return true;
			default:
				return false;
		}
		
	}
	
}
