package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class AMTestMeasurement extends Measurement {

	public boolean searchdone = false;

	public eFreqState currentLockState = eFreqState.NO_FREQ;
	
	public static class CurrentStatus {
		public static boolean validF = false, validP = false, validM = false, validA = false; // is complete
		public static  double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
	};

	public enum eFreqState {
		LOCKED, UNLOCKED, NO_FREQ
	};

	public boolean fullSearch_1F() {
		Log.d("  fullSearch_1F: ");

		double ratio;

		double tmp;
		boolean found = false;
		double freq = -1;

		final Config config = ConfigManager.getConfig();
		
		if (!ConnectionManager.isConnected())
			return freqSearchFailed();
		
		if (config.phn.references[0].type.isExternal()) {
			return freqSearchFailed();
		}


		if (parent.isMeasurementStopped())
			return false;

		ConnectionManager.enableReference(config.phn.references[0]);
		ConnectionManager.disableReference(config.phn.references[1]);
		
		if (parent.isMeasurementStopped())
			return false;

		try {
			initializeDevice(ConnectionManager.Board.A);
			// First try to find a frequency from the prescaler directly

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 60.0));

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, "0");
			// The configured attenuation is kept in line with the value just sent to the device.
			config.phn.attenuation = 0;

			// VTUNE is set to the middle of the internal tuning range of reference A, so that the
			// search is not biased by the tuning voltage.
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.refA_intvTuneMin + config.phn.refA_intvTuneMax) / 2));

			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			
		} catch (IOException e) {
			
		}
		
		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 50MHz (ADF4002)");
			ratio = 2000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "10E6");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			tmp = countFrequency(8192, 1, false, 0.4);
			// The MUX divider is 2000, so a count of 25 kHz gives a 50 MHz guess. Only guesses in
			// (1 MHz, 150 MHz] count as found.
			freq = tmp * ratio;
			if (freq > 1e6 && freq <= 150e6)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 1e6 && freq <= 150e6)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				tmp = getBeatA(16384, 1, false);
				// A guess is kept only if the PN path then shows a positive beat. Otherwise the
				// next band is tried.
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 13GHz (prescaler /4)");
			ratio = 100000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "13E9");
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			tmp = countFrequency(16384, 1, false, 0.02);
			// The counted value is scaled by 800000 (4 * 200000), not by ratio. The guess is
			// accepted only between 150 MHz and 25 GHz.
			freq = tmp * (4 * 200000);
			if (freq > 150e6 && freq < 25e9)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 150e6 && freq < 25e9)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				tmp = getBeatA(1024, 1, false);
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 1GHz (ADF4106)");
			ratio = 2000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "1000E6");
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			double ratio1 = 4;

			tmp = countFrequency(8192, 1, false, 0.02);
			// The total scaling is 2000 * 4 = 8000. Only guesses between 100 MHz and 1 GHz count
			// as found.
			freq = tmp * (ratio * ratio1);
			if (freq > 100e6 && freq < 1e9)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 100e6 && freq < 1e9)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				tmp = getBeatA(1024, 1, false);
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found)
			return false;

		ConnectionManager.updateSensFromDevice();
		
		ConfigManager.getConfig().frequency = freq;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		double prescaler = ConnectionManager.getPrescaler();

		int N = 1024;
		int mulVal = 1;
		double bf = config.phn.getSens(ConnectionManager.Board.A);

		// grow the sample count first, then the divider, until the record is long enough
		while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
			if (N < Math.pow(2, 18))
				N *= 2;
			else
				mulVal *= 2;
		}

		double freqBeat = getBeatA(N, mulVal, true);

		if (parent.isMeasurementStopped())
			return false;

		// With no beat, the frequency is shifted by twice the sensitivity and measured once more.
		// A second failure ends the search.
		if (freqBeat <= 0) {
			freq += 2 * bf;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			freqBeat = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			Log.d("no beat found and shifted by : new beat is %s", Helper.freq2StrPrec(2 * bf, 1), Helper.freq2StrPrec(freqBeat, 1));
			if (freqBeat <= 0) {
				Log.d("sorry, no beat found: %s", Helper.freq2StrPrec(freqBeat, 1));
				return false;
			}
		}

		// A beat above 500 kHz gives no sign, so the frequency is moved by prescaler*beat both up
		// and down. The side giving the smaller beat is kept. Example: with prescaler 4 and a 600
		// kHz beat, the two trials lie 2.4 MHz above and below the start.
		if (freqBeat > 500e3) {

			// first adjust the frequency once !
			freq = freq + prescaler * freqBeat;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			double beat1 = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			freq = freq - 2 * prescaler * freqBeat;
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			double beat2 = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			// The frequency currently sits at the lower trial. It goes back up by 2*prescaler*beat
			// only when the upper trial beat was smaller.
			if (beat1 < beat2) {
				freq = freq + 2 * prescaler * freqBeat;
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			}

			freqBeat = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			Log.d("    ->  adjusted freqeuency is %s new beat is %s", Helper.freq2StrPrec(freq, 1), Helper.freq2StrPrec(freqBeat, 1));
		}

		Log.d("    -> with this guess, beat found: %s   sensitivity is %s/V", Helper.freq2StrPrec(freqBeat, 1), Helper.freq2StrPrec(bf, 1));

		// Probe half a beat step either side of freq. The side where the beat grows shows that the
		// signal lies in the opposite direction.
		double freq1 = freq - 0.5 * prescaler * freqBeat;
		double freq2 = freq + 0.5 * prescaler * freqBeat;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq1));
		sleepMs(10);
		double beat1 = getBeatA(N, mulVal, false);

		if (parent.isMeasurementStopped())
			return false;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq2));
		sleepMs(10);
		double beat2 = getBeatA(N, mulVal, false);

		if (parent.isMeasurementStopped())
			return false;

		double finalGuess = 0;
		// Negative results mean no beat was read. They become 1 so that the comparison below still
		// picks a side.
		if (beat1 < 0)
			beat1 = 1;
		if (beat2 < 0)
			beat2 = 1;

		if (beat2 > beat1) {
			finalGuess = freq - prescaler * freqBeat;
		} else {
			finalGuess = freq + prescaler * freqBeat;
		}

		Log.d("  LOW freq=%.6f MHz and beat=%s HIGH: freq=%.6f MHz and beat=%s   -> finalGuess = %.6f MHz", freq1 / 1e6, Helper.freq2Str(beat1), freq2 / 1e6, Helper.freq2Str(beat2), finalGuess / 1e6);

		ConnectionManager.updateSensFromDevice();

		ConfigManager.getConfig().frequency = finalGuess;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		
		// CurrentStatus is static, so these results are shared by every instance and outlive this
		// measurement.
		CurrentStatus.validF = true;
		CurrentStatus.freq = finalGuess;

		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", finalGuess));

		return freqSearchSuccess_unlocked();
	}

	public boolean fullSearchForPeriodicFreqSearch() {

		// for 1F:
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F)
			return fullSearch_1F();

		final Config config = ConfigManager.getConfig();
		
		if (!ConnectionManager.isConnected())
			return freqSearchFailed();

		
		// Only an internal first reference can be searched. With an external one, the search fails
		// at once.
		if (config.phn.references[0].type.isExternal()) {
			return freqSearchFailed();
		}


		if (parent.isMeasurementStopped())
			return false;

		double searchFreq = config.frequency;

		// Reference 0 is enabled and reference 1 disabled before any device setup, as in the 1F
		// path.
		ConnectionManager.enableReference(config.phn.references[0]);
		ConnectionManager.disableReference(config.phn.references[1]);

		
		if (parent.isMeasurementStopped())
			return false;

		try {
			initializeDevice(ConnectionManager.Board.A);

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(ConnectionManager.Board.A) + config.phn.getvTuneMax(ConnectionManager.Board.A)) / 2));

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM");

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.enableReference(config.phn.references[0]);

		} catch (IOException e) {
			
		}
		
		final double ppm = 1e-6;

		if (parent.isMeasurementStopped())
			return false;

		double freqBeat = 0;
		double amp = -1;

		int N = (int) Math.pow(2, 12);
		int mulVal = 1;
		double bf = config.phn.getSens(ConnectionManager.Board.A);

		// This uses the same growth rule as the 1F search, but N is capped at 2^16 here.
		while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
			if (N < Math.pow(2, 16))
				N *= 2;
			else
				mulVal *= 2;
		}

		// Index 0 of the result is the amplitude and index 1 the beat frequency.
		double[] tmp = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false);
		freqBeat = tmp[1];
		amp = tmp[0];

		// For beats above 10 kHz, the device status is read with the source moved 2*beat below and
		// then 2*beat above. Status 1 on the low probe or 0 on the high probe marks the beat as
		// invalid (-1). A non-numeric status aborts the search.
		if (freqBeat > 10000 && freqBeat != -1) {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq - 2 * freqBeat));
			sleepMs(20);
			String statStr = "";

			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);

			try {
				if (statStr == null || statStr.isEmpty() || Integer.parseInt(statStr) == 1)
					freqBeat = -1;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq + 2 * freqBeat));
				sleepMs(20);

				statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
				
					if (statStr == null || statStr.isEmpty() || Integer.parseInt(statStr) == 0)
						freqBeat = -1;
			} catch (java.lang.NumberFormatException ex) {
				return false;
			}

		}

		// A fallback sweep runs for a missing beat, a beat above 500 kHz, an amplitude below 0.03,
		// or beat power below -12.
		if (freqBeat < 0 || freqBeat > 500e3 || amp < 0.03 || ConfigManager.beatPower < -12) {

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMax(ConnectionManager.Board.A) + config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2));

			// Rows are tried in order and the first positive result wins. The first row of each
			// table is centred on the current frequency: ±11 MHz here, ±100 MHz in the table
			// without the IS400 source.
			double[][] f = {
					{searchFreq - 11e6, 22e6, searchFreq + 11e6},
					{5e6,5e6,15e6},
					{10e6,85e6,230e6},
					{224e6,6e6,233e6},
					{231e6,100e6,400e6},
					{250e6,100e6,401e6},
					{280e6,100e6,401e6},
					{299e6,100e6,401e6}};
			
			if (!ConnectionManager.getCurrentDevice().hasIS400Source()) {
			
				f = new double[][] { 
					{searchFreq - 100e6, 1e6, searchFreq + 100e6},
					{5e9,1e9,6.1e9},
					{400e6,1e9,5.1e9},
					{3e9,1e9,5.1e9},
					{2e9,1e9,4.1e9},
					{900e6,1e9,3e9},
					{400e6,1e9,6e9},
					{5e6,5e6,15e6},
					{10e6,85e6,230e6},
					{224e6,6e6,250e6},
					{231e6,100e6,255e6},
					{250e6,100e6,400e6},
					{350e6,100e6,399999999},
					{299e6,100e6,401e6},
					{400e6,100e6,480e6}};
		
			}
		
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, "0");

			
			for (int i = 0; i < f.length; i++) {
				searchFreq = frequencySearchArround_DIRECT(ConnectionManager.Board.A, ppm, f[i]);

				if (parent.isMeasurementStopped())
					return false;
				if (searchFreq > 0)
					break;

			}

			// A negative result from every row means nothing was found.
			if (searchFreq < 0) {
				return false;
			}
			
			CurrentStatus.freq = searchFreq;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));
					
			ConnectionManager.updateSensFromDevice();

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

			// After the sweep the sensitivity may have changed, so N and mulVal are derived again,
			// this time with N capped at 2^14.
			N = (int) Math.pow(2, 12);
			mulVal = 1;
			bf = config.phn.getSens(ConnectionManager.Board.A);

			while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
				if (N < Math.pow(2, 14))
					N *= 2;
				else
					mulVal *= 2;
			}

			tmp = readFreq_NOGAIN(ConnectionManager.Board.A, N, mulVal, false);
			freqBeat = tmp[1];
			amp = tmp[0];
			
			// minimal is a public static field and may have been cleared elsewhere, so it is
			// recreated before use.
			if (CurrentStatus.minimal == null) {
				CurrentStatus.minimal = new MeasurementSettings();
			}
						
			CurrentStatus.minimal.N = N;
			CurrentStatus.minimal.div = mulVal;
			CurrentStatus.minimal.ch = 2;
			CurrentStatus.validM = true;
		}

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(ConnectionManager.Board.A) + config.phn.getvTuneMax(ConnectionManager.Board.A)) / 2));

		// Probing at ±2*beat and keeping the side with the smaller beat puts the final frequency
		// one beat from that probe. Example: at 100 MHz with a 50 kHz beat, the probes are 99.9
		// MHz and 100.1 MHz, and the result is 99.95 MHz or 100.05 MHz.
		double freq1 = searchFreq - 2 * freqBeat;
		double freq2 = searchFreq + 2 * freqBeat;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq1));
		sleepMs(10);
		// These probes always use a divider of 1, even when mulVal was raised above.
		double beat1 = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false)[1];

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq2));
		sleepMs(10);
		double beat2 = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false)[1];

		if (beat1 < 0)
			beat1 = 1;
		if (beat2 < 0)
			beat2 = 1;

		if (beat1 < beat2) {
			searchFreq = freq1 + freqBeat;
		} else {
			searchFreq = freq2 - freqBeat;
		}

		// The record settings found here are kept in minimal for later measurements.
		CurrentStatus.minimal.N = N;
		CurrentStatus.minimal.div = mulVal;
		CurrentStatus.validF = true;
		CurrentStatus.freq = searchFreq;

		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));

		// The attenuation was forced to 0 for the sweep and is restored from the configuration
		// here.
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, ""+config.phn.attenuation);

		currentLockState = eFreqState.UNLOCKED;
		ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
		ConnectionManager.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		// The frequency is sent again after the reference and sensitivity refresh, so the device
		// ends on searchFreq.
		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));

		searchdone = true;

		currentLockState = eFreqState.UNLOCKED;
		config.frequency = searchFreq;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		Log.d(" fullSearchForPeriodicFreqSearch:     completed f=%.8f    ", searchFreq);
		
		sleepMs(100);
		return freqSearchSuccess_unlocked();

	}

}
