/*
 * Holds one detected spur: its frequency, a threshold, its level in dBc/Hz and in dBc, a
 * replacement level, and a dB shift applied on output. getValue adds the shift, picks dBc or
 * dBc/Hz by the configured spur unit and converts to the requested unit. It caches results that
 * are not in dB, keyed on requested unit, shift and configured unit, and setValues changes the
 * levels and invalidates that cache.
 */
package dorrito.apph.data;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.threadmanager.Helper;

public class Spur{

	/**
	 * Index of the trace point the spur was built from; SpurDetector compares these to find
	 * adjacent points.
	 */
	public int originalIndex;
	public final double frequency;
    public final double threshold;
    private double replacementValue;
    private double dBcValue;
    private double dBcpHzValue;
    /**
     * Added in dB to both the level and the replacement level in getValue.
     */
    public double shiftdB;
    /**
     * Last converted results, reused while lastUnit, lastShift and lastUnitSelection still match
     * the request.
     */
    private double cachedValue;
    private double cachedReplacementValue;
    private eUnit lastUnit;
    private double lastShift;
    private eUnit lastUnitSelection;
    
	/**
	 * dBcpHzVal comes before dBcVal in this argument list. The cache starts as the unshifted
	 * dBc/Hz values.
	 */
	public Spur(double freq, double thresh, double repValue, double dBcpHzVal, double dBcVal, int origInd){
		frequency = freq;
		threshold = thresh;
		replacementValue = repValue;
		dBcValue = dBcVal;
		dBcpHzValue = dBcpHzVal;
		originalIndex = origInd;
		shiftdB = 0.0;
		lastUnit = eUnit.dBc_p_Hz;
		lastShift = shiftdB;
		lastUnitSelection = eUnit.dBc_p_Hz;
		cachedValue = dBcpHzValue;
		cachedReplacementValue = replacementValue;
	}
	
	public Spur(Spur toCopy) {
		frequency = toCopy.frequency;
		threshold = toCopy.threshold;
		replacementValue = toCopy.replacementValue;
		dBcValue = toCopy.dBcValue;
		dBcpHzValue = toCopy.dBcpHzValue;
		originalIndex = toCopy.originalIndex;
		shiftdB = toCopy.shiftdB;
		lastUnit = toCopy.lastUnit;
		lastShift = toCopy.lastShift;
		lastUnitSelection = toCopy.lastUnitSelection;
		cachedValue = toCopy.cachedValue;
		cachedReplacementValue = toCopy.cachedReplacementValue;
	}
	
	@Override
	public String toString() {
		return String.format("{f=%s, %.1f dBc/Hz = %.1f dBc, replace = %.0f dBc/Hz (threshold = %.0f dB)}",Helper.freq2Str(frequency), dBcpHzValue, dBcValue,replacementValue, threshold);
	}
	
	public double getValue(boolean replacement, eUnit requestedUnit) {
		if (requestedUnit != lastUnit || shiftdB != lastShift || ConfigManager.getConfig().getSpurUnit() != lastUnitSelection) {
			double val = shiftdB;
			
			if (ConfigManager.getConfig().getSpurUnit() == eUnit.dBc)
				val += dBcValue;
			else
				val += dBcpHzValue;
			
			double repVal = shiftdB + replacementValue;
			
			// The three dB units return the shifted value directly and leave the cache and
			// last-state fields untouched.
			if (requestedUnit == eUnit.dBc_p_Hz||requestedUnit == eUnit.dBV_p_Hz||requestedUnit == eUnit.dBc) {
				if (replacement) {
					return repVal;
				}else {
					return val;
				}
			}else if (requestedUnit == eUnit.nV_p_sqrt_Hz) {
				// Converts dB to a linear amplitude in nano units: -160 gives 10^-16, its root
				// 1e-8, times 1e9 gives 10.
				val = Math.sqrt(Math.pow(10,val/10.0));
				repVal = Math.sqrt(Math.pow(10,repVal/10.0));
				
				double factor = 1e9;
				
				cachedValue = val * factor;
				cachedReplacementValue = repVal * factor;
			} else {
				cachedValue = val;
				cachedReplacementValue = repVal;
			}
			lastUnit = requestedUnit;
			lastShift = shiftdB;
			lastUnitSelection = ConfigManager.getConfig().getSpurUnit();
		}
		return (replacement) ? cachedReplacementValue : cachedValue;
	}
	
	public void setScaleFactor(double scaleFactorInDB) {
		shiftdB = scaleFactorInDB;
	}
	
	public void setValues(double dBcpHzVal, double dBcVal, double repVal) {
		dBcpHzValue = dBcpHzVal;
		dBcValue = dBcVal;
		replacementValue = repVal;
		// Makes the next getValue recompute for any requested unit other than NO_UNIT.
		lastUnit = eUnit.NO_UNIT;
	}
	
	public double rep() {
		return replacementValue;
	}
	
	public double dBc() {
		return dBcValue;
	}
	
	public double dBcpHz() {
		return dBcpHzValue;
	}
	
}
