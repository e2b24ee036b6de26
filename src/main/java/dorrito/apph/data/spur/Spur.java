/*
 * Holds one spur's level in dBc/Hz and dBc, its replacement level and threshold, and converts them
 * into the unit a caller asks for. getValue adds the current dB shift set through setScaleFactor
 * and picks the dBc or dBc/Hz level from the main plot's spur unit in ConfigManager. It remembers
 * its last result together with the unit, shift and selection that result was built for. setValues
 * replaces the levels and resets the remembered unit so that the next call recomputes.
 */
package dorrito.apph.data.spur;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.threadmanager.Helper;

/**
 * Contains information for a single spur
 *
 */
public class Spur {
	public final double frequency;
	public final double threshold;
	private double replacementValue;
	private double dBcValue;
	private double dBcpHzValue;	
	public int originalIndex;  
	public double shiftdB;
	private double cachedValue;
	private double cachedReplacementValue;
	private eUnit lastUnit;
	private double lastShift;
	private eUnit lastUnitSelection;
	
	/**
	 * The cache starts as the unshifted dBc/Hz level under dBc/Hz, so a first dBc/Hz request with
	 * zero shift and a dBc/Hz plot selection reads it without rebuilding.
	 */
	public Spur(double f, double threshold, double replace, double dBcpHz, double dBc, int originalIndex)
	{
		this.frequency = f;
		this.threshold = threshold;
		this.replacementValue = replace;
		this.dBcValue = dBc;
		this.dBcpHzValue = dBcpHz;
		this.originalIndex = originalIndex;
		this.shiftdB = 0;
		this.lastUnit = eUnit.dBc_p_Hz;
		this.lastShift = shiftdB;
		this.lastUnitSelection = eUnit.dBc_p_Hz;
		this.cachedValue = dBcpHzValue;
		this.cachedReplacementValue = this.replacementValue;
	}

	/**
	 * Copies the cache state too, so the copy answers getValue exactly as the source would until
	 * its own shift or values change.
	 */
	public Spur(Spur spurSelected) 
	{
		this.frequency = spurSelected.frequency;
		this.threshold = spurSelected.threshold;
		this.replacementValue = spurSelected.replacementValue;
		this.dBcValue = spurSelected.dBcValue;
		this.dBcpHzValue = spurSelected.dBcpHzValue;
		this.originalIndex = spurSelected.originalIndex;
		this.shiftdB = spurSelected.shiftdB;
		this.lastUnit = spurSelected.lastUnit;
		this.lastShift =spurSelected.lastShift;
		this.lastUnitSelection = spurSelected.lastUnitSelection; 
		this.cachedValue = spurSelected.cachedValue;
		this.cachedReplacementValue = spurSelected.cachedReplacementValue;
	}

	public String toString()
	{
		return String.format("{f=%s, %.1f dBc/Hz = %.1f dBc, replace = %.0f dBc/Hz (threshold = %.0f dB)}", 
				Helper.freq2Str(frequency), dBcpHzValue, dBcValue, replacementValue, threshold);
	}

	/**
	 * 
	 * @param replacement flag, if the replacement or the reported spur value has to be calculated
	 * @param unit is the unit to calculate the reported spur to (dBc/Hz, dBV/Hz, dBc, nV/sqrt(Hz))
	 * @return the value of this spur in a given unit
	 */
	public double getValue(boolean replacement, eUnit unit)
	{	
		// Recomputes when the requested unit, the shift or the configured spur unit differs from
		// what the cached numbers were made for.
		if(unit != lastUnit || shiftdB != lastShift || ConfigManager.getConfig().getMainPlotConfiguration().spurUnit != lastUnitSelection)	// rebuild cache
		{	
			double cv = dBcpHzValue, crv = replacementValue; // cached reported spur  cached replacement value
			
			if(ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc)
				cv= dBcValue;
			
			cv += shiftdB;	
			crv += shiftdB;
			
			// dBc/Hz, dBV/Hz and dBc all return the shifted dB number unchanged; no conversion
			// between them happens here.
			if(unit == eUnit.dBc_p_Hz || unit == eUnit.dBV_p_Hz || unit == eUnit.dBc)
			{
				if(replacement)
					return crv;
				
				return cv;
			}
			else if(unit == eUnit.nV_p_sqrt_Hz)
			{
				// Turns the shifted dB level into power, takes the root and scales by 1e9: -160
				// becomes 1e-16, then 1e-8, then 10.
				crv = Math.pow(10, crv/10);
				cv = Math.pow(10, cv/10);	
				
				crv = Math.sqrt(crv)*1e9;
				cv = Math.sqrt(cv)*1e9;		
				cachedValue = cv;
				cachedReplacementValue =crv;
				lastUnit = unit;	
				lastShift =shiftdB;
				lastUnitSelection = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;	
				if(replacement)
					return crv;
				
				return cv;
					
			}
			
			cachedValue = cv;
			cachedReplacementValue = crv;
			
			lastUnit = unit;	
			lastShift =shiftdB;
			lastUnitSelection = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
		}
		
		if(replacement)
			return cachedReplacementValue;
		
		return cachedValue;
		
	}
	
	public void setScaleFactor(double shift)
	{
		shiftdB = shift;
	}

	public void setValues(double dBcpHz, double dBc, double repVal)
	{
		dBcpHzValue = dBcpHz;
		dBcValue = dBc;
		replacementValue = repVal;
		// NO_UNIT differs from any real unit a caller requests, so the next getValue recomputes
		// from the new levels.
		lastUnit = eUnit.NO_UNIT;
	}

	public double rep()
	{
		return replacementValue;
	}

	public double dBc()
	{
		return dBcValue;
	}
	
	public double dBcpHz()
	{
		return dBcpHzValue;
	}
}
