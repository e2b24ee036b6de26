/*
 * Describes one spur by its start, peak and stop frequencies, its peak levels, its thresholds, a
 * replacement level and an optional frequency/level trace. Every level it reports has the dB shift
 * from setShiftDB added to it. getPeakValue gives the peak or replacement level in a chosen unit.
 * apply deletes the series points inside the spur's span and inserts either a three-point spike or
 * the stored trace, then notifies listeners once.
 */
package dorrito.apph.data.spur;

import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.threadmanager.Helper;

import java.io.Serializable;

import org.jfree.data.xy.XYSeries;

public class Spur2 implements Serializable {


	private static final long serialVersionUID = 5041035016822940394L;
	final public int originalIndex;
	private final double freqStart;
	private final double freqPeak;
	private final double freqStop;
	private final double dBcPeak;
	private final double dBcPHzPeak;
	private final double dBcThreshold;
	private final double dBcPHzThreshold;
	private final double replaceVal;
	private double shiftDB;
	/**
	 * Row 0 holds frequencies and row 1 holds levels; the constructors copy both rows, but
	 * getSpurData hands out this array itself.
	 */
	private double[][] spurData;
	
	public Spur2(int index, double fStart, double fPeak, double fStop, double dBc, double dBcPHz, double dBcThrs, double dbcpHzThrs, double replacement, double[][] data)
	{
		originalIndex = index;
		freqStart = fStart;
		freqPeak = fPeak;
		freqStop = fStop;
		dBcPeak = dBc;
		dBcPHzPeak = dBcPHz;
		dBcThreshold = dBcThrs;
		dBcPHzThreshold = dbcpHzThrs;
		replaceVal = replacement;
		shiftDB = 0;
		
		if(data == null)
		{
			spurData = null;
		}
		else
		{
			// The length comes from the frequency row, so the level row must be at least that
			// long.
			final int n = data[0].length; 
			spurData = new double[2][n];
			System.arraycopy(data[0], 0, spurData[0], 0, n);
			System.arraycopy(data[1], 0, spurData[1], 0, n);
		}
	}

	public Spur2(Spur2 spur)
	{
		originalIndex = spur.originalIndex;
		freqStart = spur.freqStart;
		freqPeak = spur.freqPeak;
		freqStop = spur.freqStop;
		dBcPeak = spur.dBcPeak;
		dBcPHzPeak = spur.dBcPHzPeak;
		dBcThreshold = spur.dBcThreshold;
		dBcPHzThreshold = spur.dBcPHzThreshold;
		replaceVal = spur.replaceVal;
		shiftDB = spur.shiftDB;

		if(spur.spurData == null)
		{
			spurData = null;
		}
		else
		{
			final int n = spur.spurData[0].length; 
			spurData = new double[2][n];
			System.arraycopy(spur.spurData[0], 0, spurData[0], 0, n);
			System.arraycopy(spur.spurData[1], 0, spurData[1], 0, n);
		}	
		
	}
	
	public String toString()
	{
		return String.format("{f=%s (%s - %s), %.1f dBc/Hz (%.1f dB) = %.1f dBc (%.1f dB), replace = %.0f dBc/Hz}", 
				Helper.freq2Str(freqPeak), Helper.freq2Str(freqStart), Helper.freq2Str(freqStop), 
				dBcPHzPeak, dBcPHzThreshold, dBcPeak, dBcThreshold, replaceVal);
	}

	/**
	 * A replacement has a single dB level for every unit except nV/sqrt(Hz); units other than dBc,
	 * dBc/Hz and nV/sqrt(Hz) fall back to dBc/Hz.
	 */
	public double getPeakValue(boolean replace, eUnit unit)
	{
		if(replace)
		{
			if(unit == eUnit.nV_p_sqrt_Hz)
				return Math.sqrt(Math.pow(10, (replaceVal +shiftDB)/10 ))*1e9;
				
			return replaceVal + shiftDB;
		}

		if(unit == eUnit.dBc)
			return dBcPeak + shiftDB;

		if(unit == eUnit.dBc_p_Hz)
			return dBcPHzPeak + shiftDB;
		
		if(unit == eUnit.nV_p_sqrt_Hz)
			return Math.sqrt(Math.pow(10, (dBcPHzPeak +shiftDB)/10 ))*1e9;
	
		return dBcPHzPeak + shiftDB;

	}



	public void apply(XYSeries series, eUnit unit, boolean allowGaps)
	{
		double fstart = freqStart;
		double fstop = freqStop;

		// Spike consideration
		if(unit == eUnit.dBc)	// Spur at a single point
		{
			// The spike reaches one frequency unit on either side of the peak, or a tenth of the
			// peak when the peak is below 10; for example, a peak at 5 gives 4.5 to 5.5.
			double delta = 1;

			if(freqPeak < 10)
				delta = freqPeak/10;

			fstart = freqPeak - delta;
			fstop = freqPeak + delta;				
		}

		for(int i = 0 ; i < series.getItemCount() ; i++)
		{

			double f = series.getX(i).doubleValue();

			if(f < fstart || f > fstop)
				continue;
			
			// Stepping the index back keeps the item that slid into the removed slot from being
			// skipped.
			series.remove(i--);
		}


		// Draws a triangle with the replacement level at both edges and the shifted peak in the
		// middle; the NaN points 1e-3 outside the edges mark gaps on either side.
		if(unit == eUnit.dBc)
		{
			if(allowGaps)
				series.add(fstart - 1e-3, Double.NaN, false);
			
			series.add(fstart, replaceVal + shiftDB, false);
			series.add(freqPeak, dBcPeak + shiftDB, false);
			series.add(fstop, replaceVal + shiftDB, false);
			
			if(allowGaps)
				series.add(fstop + 1e-3, Double.NaN, false);
		}
		else
		{
			if(spurData == null || spurData[0].length < 1)
				return;

			
			final int nReplace = spurData[0].length;

			if(allowGaps)
				series.add(spurData[0][0] - 1e-3, Double.NaN, false);
			
			for(int j  = 0 ; j < nReplace ; j++)
			{
				series.add(spurData[0][j], spurData[1][j] + shiftDB, false);
			}
			
			if(allowGaps)
				series.add(spurData[0][nReplace - 1] + 1e-3, Double.NaN, false);
		}
		
		 // Points were added with notification turned off, so this single event tells listeners
		 // about all of the changes.
		 series.fireSeriesChanged();	
	}

	public void setShiftDB(double shiftDB) {
		this.shiftDB = shiftDB;
	}

	
	public double getSpurFrequency() {
		return freqPeak;
	}

	public double getSpurFrequencyStart() {
		return freqStart;
	}

	public double getSpurFrequencyStop() {
		return freqStop;
	}
	
	public double getSpurDBcPeak() {
		return dBcPeak;
	}

	public double getSpurDBcpHzPeak() {
		return dBcPHzPeak;
	}
	
	public double getReplacement()
	{
		return replaceVal;
	}
	
	public double[][] getSpurData()
	{
		return this.spurData;
	}

	/**
	 * Only dBc/Hz selects the dBc/Hz threshold; every other unit gets the dBc threshold.
	 */
	public double getSpurThreshold(eUnit unit) {
		if(unit == eUnit.dBc_p_Hz)
		{
			return this.dBcPHzThreshold;
		}
		
		return this.dBcThreshold;
	}

}
