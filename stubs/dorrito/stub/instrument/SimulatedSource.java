// Part of the stand-in for the measurement instrument (not the device): the simulated signal and
// everything the stand-in computes from it (time samples, FFT stages, traces, counters, transients).
package dorrito.stub.instrument;

import java.util.Random;

/** The simulated source at the instrument's input, and the data computed from it. */
class SimulatedSource {

	/** Sampling rates of the FFT stages (stage 0 at the 250 MHz base rate). */
	static final double[] STAGE_FS = { 250e6, 12.5e6, 1.25e6, 125e3, 12.5e3, 1250, 125, 12.5, 1.25 };
	static final double BASE_FS = 250e6;

	volatile double carrierHz = 1e9;
	volatile double powerDbm = 0;
	volatile boolean sourceOn = true;
	/** Phase noise L(f): level at 10 kHz, slope in dB per decade, white floor (dBc/Hz). */
	volatile double pnAt10k = -110, pnSlope = -20, pnFloor = -160;
	/** ADC input range of the AD board in volts (ADFPGA 2A). */
	volatile double vMin = -0.84, vMax = 0.88;
	/** Tune sensitivity of the internal reference in Hz/V and its tune voltage at zero offset. */
	volatile double refSensHzPerV = 1e5, vTuneCenter = 7.2;
	/** Tune sensitivity in Hz/V of the external reference (a VCXO), on the carrier in the middle of its tune range. */
	volatile double extRefSensHzPerV = 10;
	/** Frequency step for the transient frames, slow drift (1/s) and white noise (relative) for the counters. */
	volatile double transientStepHz = 1e6, driftPerS = 1e-9, counterNoise = 1e-10;
	/** A spur in the phase noise: offset (Hz) and level (dBc); none at -infinity. */
	volatile double spurHz = 1e4, spurDbc = Double.NEGATIVE_INFINITY;
	/** Each channel's own noise, added to L(f): the cross-correlation of corr FFTs lowers it by sqrt(corr). */
	volatile double channelNoise = -190;

	private final Random rnd = new Random(1);

	// ---------------------------------------------------------------- signal model

	/** L(f) in dBc/Hz: slope from the 10 kHz level, added in power to the floor. */
	double phaseNoise(double f) {
		f = Math.max(Math.abs(f), 1e-3);
		double slope = pnAt10k + pnSlope * Math.log10(f / 1e4);
		return 10 * Math.log10(Math.pow(10, slope / 10) + Math.pow(10, pnFloor / 10));
	}

	/** Peak amplitude (V) of the beat at the mixer output: compresses towards 0.8 V. */
	double beatAmplitude(double beatHz) {
		if (!sourceOn) return 0;
		double a = 0.8 * Math.tanh(0.5 * Math.pow(10, powerDbm / 20));
		return a / Math.sqrt(1 + Math.pow(beatHz / 50e6, 4)); // IF filter
	}

	/** Integrated phase jitter (rad rms) from fLow up to 1 MHz. */
	double phaseJitter(double fLow) {
		double sum = 0, f = Math.max(fLow, 1);
		double step = Math.pow(10, 0.02);
		while (f < 1e6) {
			sum += 2 * Math.pow(10, phaseNoise(f) / 10) * f * (step - 1);
			f *= step;
		}
		return Math.sqrt(sum);
	}

	double gauss() {
		synchronized (rnd) {
			return rnd.nextGaussian();
		}
	}

	double uniform() {
		synchronized (rnd) {
			return rnd.nextDouble();
		}
	}

	// ---------------------------------------------------------------- time samples (MEAS:NOIS?)

	/**
	 * n samples per channel as uint16 little endian, channels interleaved; V = u*(vMax-vMin)/65536 + vMin.
	 * A board that is not locked shows the beat with its reference, a locked one small noise around 0 V;
	 * both grow with the IF gain (clipped at the ADC range).
	 */
	byte[] timeSamples(int n, int div, int ch, double[] refHz, boolean[] locked, double gainDb, double loopFn) {
		byte[] out = new byte[n * ch * 2];
		double dt = div / BASE_FS;
		double[] phase0 = { uniform() * 2 * Math.PI, uniform() * 2 * Math.PI };
		double gain = Math.pow(10, gainDb / 20), sigmaLocked = beatAmplitude(0) * phaseJitter(loopFn) * gain;
		for (int i = 0; i < n; i++) {
			for (int c = 0; c < ch; c++) {
				double beat = Math.abs(refHz[c] - carrierHz);
				double v;
				if (locked[c]) v = sigmaLocked * gauss();
				else v = beatAmplitude(beat) * gain * Math.cos(2 * Math.PI * beat * i * dt + phase0[c]);
				v += 50e-6 * gauss(); // ADC noise
				int u = (int) Math.round((v - vMin) / (vMax - vMin) * 65536);
				u = Math.max(0, Math.min(65535, u));
				int k = (i * ch + c) * 2;
				out[k] = (byte) u;
				out[k + 1] = (byte) (u >> 8);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- FFT stages (MEM:RAM:FDk:READ?)

	/**
	 * nFFT complex float32 pairs of stage k, the inverse of the program's conversion:
	 * bin i lies at f = (i-0.5)*Fs/2/(nFFT-1) and reads back as L = 10 log10(re) - gain - levelAdj,
	 * with levelAdj = 6 + 20 log10(pp/4) - 20 log10(prescaler) (pp: beat peak-to-peak). Inside the
	 * loop bandwidth the value is suppressed by the second-order PLL high-pass |H|^2, which the
	 * program's de-embedding undoes. The scatter shrinks with the number of correlations, and on the
	 * cross-correlated channel (xcor) so does the channels' own noise. In baseband
	 * mode (FFT analyzer) the same curve is the input's voltage noise in dBV/Hz and levelAdj is 0.
	 */
	byte[] fftStage(int k, int nFFT, int corr, double gainDb, double prescaler, double fn, double zeta, boolean baseband, boolean xcor) {
		double fs = STAGE_FS[Math.min(k, STAGE_FS.length - 1)];
		double pp = 2 * beatAmplitude(0);
		double levelAdj = baseband ? 0 : 6 + 20 * Math.log10(Math.max(pp, 1e-6) / 4) - 20 * Math.log10(Math.max(prescaler, 1));
		int nAvg = Math.max(1, Math.min(corr, 64));
		byte[] out = new byte[nFFT * 8];
		for (int i = 0; i < nFFT; i++) {
			double f = Math.max((i - 0.5) * fs * 0.5 / Math.max(nFFT - 1, 1), fs * 0.25 / Math.max(nFFT - 1, 1));
			double v = Math.pow(10, (phaseNoise(f) + gainDb + levelAdj) / 10) + Math.pow(10, (channelNoise + gainDb + levelAdj) / 10) / (xcor ? Math.sqrt(corr) : 1);
			if (fn > 0) {
				double w = 2 * Math.PI * f, wn = 2 * Math.PI * fn;
				v *= Math.pow(w, 4) / (Math.pow(wn * wn - w * w, 2) + Math.pow(2 * zeta * wn * w, 2));
			}
			if (!sourceOn) v = Math.pow(10, (-170 + gainDb) / 10);
			double s = 0;
			for (int a = 0; a < nAvg; a++) s -= Math.log(1 - uniform()); // exponential (chi-square, 2 dof)
			// the spur is a line in its bin: its power over the bin width, shaped as the noise there
			double bin = fs * 0.5 / Math.max(nFFT - 1, 1);
			double line = sourceOn && Math.abs(f - spurHz) <= bin / 2 ? v * Math.pow(10, (spurDbc - 10 * Math.log10(bin) - phaseNoise(f)) / 10) : 0;
			double re = v * s / nAvg + line;
			double im = v * 0.01 * gauss() / Math.sqrt(nAvg);
			putFloat(out, i * 8, (float) re);
			putFloat(out, i * 8 + 4, (float) im);
		}
		return out;
	}

	/**
	 * nFFT complex float32 pairs of stage k in spectrum mode (SENS:MODE SPEC): power per bin of the
	 * beat at beatHz with its phase-noise skirts over a floor; bin i lies at f = i*Fs/2/(nFFT-1).
	 */
	byte[] spectrumStage(int k, int nFFT, double beatHz) {
		double bin = STAGE_FS[Math.min(k, STAGE_FS.length - 1)] * 0.5 / Math.max(nFFT - 1, 1);
		byte[] out = new byte[nFFT * 8];
		for (int i = 0; i < nFFT; i++) {
			double df = i * bin - beatHz;
			double v = 1e-12 * (0.8 + 0.4 * uniform());
			if (sourceOn) {
				v += Math.pow(10, powerDbm / 10) * Math.exp(-0.5 * Math.pow(df / (1.5 * bin), 2));
				if (Math.abs(df) > bin) v += Math.pow(10, (powerDbm + phaseNoise(df)) / 10) * bin;
			}
			putFloat(out, i * 8, (float) v);
		}
		return out;
	}

	// ---------------------------------------------------------------- traces (float lists)

	/** n offsets from start to stop, logarithmic. */
	static double[] logAxis(double start, double stop, int n) {
		start = Math.max(start, 1e-3);
		stop = Math.max(stop, start * 1.0001);
		double[] x = new double[Math.max(n, 2)];
		for (int i = 0; i < x.length; i++) x[i] = start * Math.pow(stop / start, i / (x.length - 1.0));
		return x;
	}

	static double[] linAxis(double start, double stop, int n) {
		double[] x = new double[Math.max(n, 2)];
		for (int i = 0; i < x.length; i++) x[i] = start + (stop - start) * i / (x.length - 1.0);
		return x;
	}

	/** L(f) at the offsets, with a scatter of 0.5 dB that shrinks with the averages (amOffsetDb -10 gives the amplitude noise). */
	double[] noiseTrace(double[] offsets, double amOffsetDb, int averages) {
		double[] y = new double[offsets.length];
		for (int i = 0; i < y.length; i++)
			y[i] = sourceOn ? phaseNoise(offsets[i]) + amOffsetDb + 0.5 / Math.sqrt(Math.max(1, averages)) * gauss() : -1000;
		return y;
	}

	/**
	 * Power spectrum in dBm seen with resolution bandwidth rbw: carrier line, phase-noise skirts, floor;
	 * each point shows the peak within its bin (spacing binHz).
	 */
	double[] spectrum(double[] freqs, double rbw, double binHz) {
		double[] y = new double[freqs.length];
		for (int i = 0; i < y.length; i++) {
			double df = freqs[i] - carrierHz;
			double lin = Math.pow(10, (-150 + 10 * Math.log10(rbw)) / 10) * (0.8 + 0.4 * uniform());
			if (sourceOn) {
				lin += Math.pow(10, powerDbm / 10) * Math.exp(-0.5 * Math.pow(Math.max(0, Math.abs(df) - binHz / 2) / rbw, 2));
				if (Math.abs(df) > rbw) lin += Math.pow(10, (powerDbm + phaseNoise(df) + 10 * Math.log10(rbw)) / 10);
			}
			y[i] = 10 * Math.log10(lin);
		}
		return y;
	}

	// ---------------------------------------------------------------- counters (DIAG:CNTR:READ?)

	private double cntPhase, cntRefTicks, cntTime;
	private long cntIndex;

	void resetCounter() {
		cntPhase = 0;
		cntRefTicks = 0;
		cntTime = 0;
		cntIndex = 0;
	}

	/**
	 * records of 8 uint32 little endian: index, time (ms), 0, DUT cycle count, reference ticks at
	 * the last DUT edge (rounded up), the part of a tick that was rounded up (x 2^32), 0, 0. The
	 * counter counts the IF, |setHz - carrier| less the DDC shift (Hz); the carrier drifts slowly
	 * and has white noise.
	 */
	byte[] counterRecords(int records, double gate, double setHz, double ddcHz) {
		byte[] out = new byte[records * 32];
		for (int r = 0; r < records; r++) {
			cntTime += gate;
			double f = sourceOn ? Math.abs(setHz - carrierHz * (1 + driftPerS * cntTime + counterNoise * gauss())) - ddcHz : 0;
			cntPhase += f * gate;
			cntRefTicks += gate * BASE_FS;
			double cycles = Math.floor(cntPhase);
			double edgeTicks = f > 0 ? cntRefTicks - (cntPhase - cycles) / f * BASE_FS : cntRefTicks;
			double lo = Math.ceil(edgeTicks);
			long[] row = { cntIndex++, (long) (cntTime * 1000), 0, (long) cycles, (long) lo,
					(long) ((lo - edgeTicks) * 4294967296.0), 0, 0 };
			for (int k = 0; k < 8; k++) putInt(out, r * 32 + k * 4, (int) row[k]);
		}
		return out;
	}

	// ---------------------------------------------------------------- transient (DIAG:FVST:READ:x?)

	/**
	 * n float32 values of one channel, the input having a step of transientStepHz at 10 % of the
	 * record: FM gives the frequency (Hz after the divider), or with a set frequency refHz > 0 the
	 * beat |refHz - f| after the divider; AM gives the amplitude (V).
	 */
	byte[] transientFrame(int n, int div, double divider, double refHz, boolean am) {
		return transientFrame(n, div, divider, refHz, am, 0.1 * n * div / BASE_FS);
	}

	/** As above with the step beginning at t0 (s) in the record. */
	byte[] transientFrame(int n, int div, double divider, double refHz, boolean am, double t0) {
		byte[] out = new byte[n * 4];
		double dt = div / BASE_FS, tau = 5 * dt + 0.02 * n * dt;
		for (int i = 0; i < n; i++) {
			double t = i * dt;
			double f = carrierHz + (t > t0 ? transientStepHz * (1 - Math.exp(-(t - t0) / tau)) : 0) + 1e3 * gauss();
			double v = am ? Math.pow(10, powerDbm / 20) * (1 + 1e-3 * gauss()) : Math.abs(refHz > 0 ? refHz - f : f) / Math.max(divider, 1);
			putFloat(out, i * 4, sourceOn ? (float) v : 0f);
		}
		return out;
	}

	/**
	 * Start (s) of the step in a triggered record of n samples: the trigger fires where the channel
	 * value (as in transientFrame, without noise) crosses lev in the given direction, and lands on
	 * sample offs. NaN if the step never crosses lev that way (the capture waits).
	 */
	double triggeredStepStart(int n, int div, double divider, double refHz, double lev, boolean rising, double offs) {
		double dt = div / BASE_FS, tau = 5 * dt + 0.02 * n * dt;
		double f1 = carrierHz + transientStepHz;
		double v0 = Math.abs(refHz > 0 ? refHz - carrierHz : carrierHz) / Math.max(divider, 1);
		double v1 = Math.abs(refHz > 0 ? refHz - f1 : f1) / Math.max(divider, 1);
		double x = (lev - v0) / (v1 - v0);
		if (!sourceOn || !(x > 0 && x < 1) || (v1 > v0) != rising) return Double.NaN;
		return offs * dt + tau * Math.log(1 - x);
	}

	// ---------------------------------------------------------------- helpers

	static void putFloat(byte[] b, int off, float v) {
		putInt(b, off, Float.floatToIntBits(v));
	}

	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	static byte[] floats(double[] v) {
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < v.length; i++) putFloat(b, i * 4, (float) v[i]);
		return b;
	}
}
