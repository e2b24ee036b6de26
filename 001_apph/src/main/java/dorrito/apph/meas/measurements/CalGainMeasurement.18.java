package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;

public class CalGainMeasurement extends Measurement {

    /**
     * Starts at NO_FREQ, so on internal reference the first check always runs a full search; the
     * switch moves a LOCKED state to UNLOCKED before searching again.
     */
    public eFreqState currentLockState = eFreqState.NO_FREQ;

    /**
     * Periodic check of the frequency, for external and internal reference mode.
     */
    @Override
    public void periodicFrequencyCheck() {
        // GUI values are pulled into the config before it is read, so every branch below sees the
        // current user settings.
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();

        if (!ConnectionManager.isConnected()) {
            return;
        }

		// turn on board output
        if (config.autoFreq) {
            prepareDeviceForFreqSearch();
        }

       		if (config.phn.references[0].type.isExternal()) {
			/**
			 * Execute if external reference
			 */


			if(CurrentStatus.internal) {
				ConfigManager.doInit = true;
				CurrentStatus.internal = false;
				config.autoFreq = false;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			// With auto attenuation on, external reference always sends 0.0 dB, overwriting any
			// stored value.
			if(config.phn.autoAtt) config.phn.attenuation = 0.0;
			ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

			// Outside the APPH20G family a DUT search under external reference is not done. All
			// validity flags are cleared and the beat is plotted with single-frequency minimal
			// settings at minimum tuning voltage.
			if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, Board.NONE);
				CurrentStatus.validF = false;
				CurrentStatus.validA = false;
				CurrentStatus.validM = false;
				CurrentStatus.validP = false;
				ConfigManager.beatValid = false;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				CurrentStatus.minimal = getMinimalSettings_1F(Board.A);
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
				ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B)));

				// plot the beat with minimal settings
                plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, false);
                return;
			}

            if (config.autoFreq) {
                Log.i("periodicFrequencyCheck: EXTERNAL & AUTO");
                ConfigManager.beatValid = false;
                double f = readCounter();
                // A counter reading of zero or below means no DUT; the previous config.frequency
                // and beat power are then kept, only beatValid is cleared.
                boolean dutFoundInBand = f > 0;
                if (dutFoundInBand) {
                    config.frequency = f;
                    ConfigManager.beatValid = true;
                }

                if (dutFoundInBand) {
                    ConfigManager.beatPower = getPower();
                }

                // Power is read before the OCXO, RF and LNA gain are turned off, so the reading is
                // taken under the search settings.
                ConnectionManager.sendCommand(Board.BOTH, Cmd.ENABLE_OCXO, "OFF");
                ConnectionManager.sendCommand(Board.BOTH, Cmd.RF, "OFF");
                ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));

                // plot the beat with minimal settings
                CurrentStatus.minimal = getMinimalSettings(Board.A);
                // The last argument is true only below 30 MHz, for example 10e6 gives true and
                // 100e6 gives false.
                plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, (config.frequency<30e6));

                if (dutFoundInBand) {
                    Log.i("periodicFrequencyCheck: Frequency = %.3f MHz  / P = %.1f dBm  / ATT = %.1f dB ", f / 1e6, ConfigManager.beatPower, config.phn.attenuation);
                } else {
                    Log.i("periodicFrequencyCheck: NO DUT");
                }
            }

            ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
            ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
            return;
        } else {

			/**
        	 * Execute if internal reference
			 */

			if (!CurrentStatus.internal) {
                ConfigManager.doInit = true;
                CurrentStatus.internal = true;
                config.autoFreq = true;
                ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
            }

			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, Board.NONE);

			// do not search
			if (config.autoFreq == false && !parent.isTestMeasurement()) {
				CurrentStatus.validP = false;
				CurrentStatus.validM = false;
				CurrentStatus.validA = false;
				CurrentStatus.validF = false;

				// continue measurement
				ConfigManager.searchdone = false;

                if(false != false) Log.i("searchdone=false");
				ConfigManager.searchdone = false;
				CurrentStatus.locked = false;

				// mark the beat as valid with a placeholder power
				if (ConfigManager.beatValid == false) {

					ConfigManager.beatValid = true;
					ConfigManager.beatPower = -100;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				}

				return;
			}

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        	ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

			switch (currentLockState) {
				case LOCKED:
					// set own state to unlocked
					currentLockState = eFreqState.UNLOCKED;

					// The APPH20G family always does a full search and does not try to reuse the
					// previous beat.
					if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						fullSearchForPeriodicFreqSearch();
                        break;
					}

					if (!checkBeatForPeriodicFreqSearch()) {
						// lost contact to frequency
						fullSearchForPeriodicFreqSearch();
					}

					break;

				case UNLOCKED:
					if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						fullSearchForPeriodicFreqSearch();
                        break;
					}

					// give it another try
					checkBeatForPeriodicFreqSearch();
					// refresh GUI
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					//check the frequency again
					if (currentLockState != eFreqState.NO_FREQ) {
						measureBeatForPeriodicFreqSearch();
					}

					break;
				case NO_FREQ:
					CurrentStatus.validA = false;
					ConfigManager.beatValid = false;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					fullSearchForPeriodicFreqSearch();
					break;
			}

			return;
		}

    }

    @Override
    public boolean frequencySearchEnabled() {
        return true;
    }

    public static class CurrentStatus {
    	public static boolean validF = false;
    	public static boolean validP = false;
    	public static boolean validM = false;
    	public static boolean validA = false;
    	public static double freq;
    	public static double power;
    	public static MeasurementSettings minimal = new MeasurementSettings();
    	public static double attvalue;
    	public static boolean internal = true;
    	public static boolean locked = false;
    	public static int Nr = 0;
    }

    public enum eFreqState {
        LOCKED,
        UNLOCKED,
        NO_FREQ
    }
}
