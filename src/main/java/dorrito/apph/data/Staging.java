/*
 * Holds parallel per-stage arrays (low, high, fS, nFFT, nCorr) and a multiplier fact, and prints
 * one line per stage. The stages count bounds that loop, so each array needs at least stages
 * entries.
 */
package dorrito.apph.data;

import dorrito.apph.threadmanager.Helper;

public class Staging{
	public double [] low, high;
	public int [] nCorr;
	public int [] nFFT;
	public double [] fS;
	public int stages; //low.length
	public int fact=1; // actual stages is stages*fact
	public Staging(){
		high = null;
		low = null;
		stages=0;
	}
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<stages; i++ ) {
			b.append(String.format("Stage %d: %s - %s -> fS=%s, nFFT=%d, nCorr=%d (x%d)\n", 
					i, Helper.f2S(low[i]), Helper.f2S(high[i]), Helper.f2S(fS[i]), nFFT[i], nCorr[i], fact
					));
		}
		return b.toString();
	}
}
