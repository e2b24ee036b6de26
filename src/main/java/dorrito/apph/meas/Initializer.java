/*
 * Puts the connected instrument into one measurement mode per method by sending SCPI commands to
 * Board.NONE or Board.BOTH. Each method then reads that mode's settings back from the device and
 * copies them into the given Config or into static fields of the mode's manager, refreshing the
 * matching GUI parts afterwards. Query replies are converted with asInteger, asDouble, asBoolean
 * or asString, and the argument passed to these supplies the default. Where a method reads
 * settings, the mode command is sent before the queries for that mode, and several modes force
 * pulse enable off.
 */
package dorrito.apph.meas;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.config.manager.SpecManager2;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.security.Log;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.ConnectionManager.Board;

public class Initializer {

	public static boolean blockInit = false;

	public static void initPhaseNoise(Config config) {
		// The frequency that is logged and the pulse flag both come from
		// ConfigManager.getConfig(), while the averages and offsets below are written into the
		// config argument.
		Log.i("Initialize PN mode: f(stored)=" + ConfigManager.getConfig().frequency);

		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("INTN"));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter(ConfigManager.getConfig().pn.sig.plsEn ? "ON" : "OFF"));
		// The GUI is refreshed right after the pulse command, so the pulsed control shows the
		// state just sent.
		ConfigManager.refreshGui(GuiUpdate.PULSED);

		//update averages & cors
		config.pn.avg.nAvg = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_AVERAGES).asInteger(1);
		config.pn.avg.nCor = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_CORRELATIONS).asInteger(1);
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON);
		// The device's reply for the reference mode is passed to the connection handler before the
		// offset range is read.
		ConnectionHandler.updateReferenceOscillatorMode(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_REF_MODE).asString());
		// The offset range defaults to 10 up to 100e6, and the OFFSET_RANGE refresh follows once
		// both ends are stored.
		config.pn.off.offFreqMin = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_OFFSETMIN).asDouble(10);
		config.pn.off.offFreqMax = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_OFFSETMAX).asDouble(100e6);
		ConfigManager.refreshGui(GuiUpdate.OFFSET_RANGE);
	}
	
	public static void initAdditivePhaseNoise(Config config) {
		Log.i("Initialize APN mode");

		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("PN")); // first switch to PN
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("APN"));
		// Each LO gets an enable command and a frequency command only when its LOManager flag is
		// set. A disabled LO receives no command here, so the device keeps its previous state for
		// it.
		if (LOManager.sourceLO1Enable) {
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO1_ENABLE.addParameter("ON"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO1_FREQ.addParameter(String.valueOf(LOManager.sourceLO1Freq)));
		}
		if (LOManager.sourceLO2Enable) {
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO2_ENABLE.addParameter("ON"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LO2_FREQ.addParameter(String.valueOf(LOManager.sourceLO2Freq)));
		}
		// Pulsing here follows isPulsedEnabled of the stored config rather than a fixed value.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter(ConfigManager.getConfig().isPulsedEnabled() ? "ON" : "OFF"));
		ConfigManager.refreshGui(GuiUpdate.PULSED);
	}

	public static void initBB(Config config) {
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF")); //bb is pulse off!
		Log.i("Initialize BB mode");
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("BN"));
		config.bn.avg.nAvg = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_BN_AVERAGES).asInteger(1);
		config.bn.avg.nCor = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_BN_CORRELATIONS).asInteger(1);
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON);
	}

	public static void initAMATE(Config config) {
		Log.i("Initialize AN mode");
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("AN"));
		// AM mode uses its own AN pulse command, driven by the config argument. Its averages,
		// correlations and offset range are read with the same defaults as in phase-noise mode.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_AN_PULSE_ENABLE.addParameter(config.isPulsedEnabled() ? "ON" : "OFF"));
		config.an.avg.nAvg = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_AN_AVERAGES).asInteger(1);
		config.an.avg.nCor = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_AN_CORRELATIONS).asInteger(1);
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON);
		config.an.off.offFreqMin = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_AN_OFFSETMIN).asDouble(10);
		config.an.off.offFreqMax = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_AN_OFFSETMAX).asDouble(100e6);
		ConfigManager.refreshGui(GuiUpdate.OFFSET_RANGE);
	}

	public static void initFMATE(Config config) {
		Log.i("Initialize FN mode");
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("FN"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF")); //pulse always off in FN mode
		config.fn.avg.nAvg = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_FN_AVERAGES).asInteger(1);
		config.fn.avg.nCor = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_FN_CORRELATIONS).asInteger(1);
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON);
		config.fn.off.offFreqMin = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_FN_OFFSETMIN).asDouble(10);
		config.fn.off.offFreqMax = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_FN_OFFSETMAX).asDouble(100e6);
		ConfigManager.refreshGui(GuiUpdate.OFFSET_RANGE);
	}

	public static void initTransient(Config config) {
		Log.i("Initialize TRAN mode");
		// Pulse, continuous FVST on both boards and any running measurement are all stopped before
		// TRAN mode is entered.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("TRAN"));

		// When the device reports its external 10M reference enabled, the reference is detected.
		// Otherwise only the button is updated.
		if (ConnectionHandler.getCurrentDevice().isExternalReference10MEnabled()) {
			TransientManager.detectReference();
		} else {
			TransientManager.updateExtRefButton();
		}

		ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		// A span of zero or less is replaced by 10e-3 with 256 divisions. A positive span and its
		// divisions stay unchanged.
		if (TransientManager.wbTimeSpan <= 0) {
			TransientManager.wbTimeSpan = 10e-3;
			TransientManager.wbTimeDiv = 256;
		}

		TransientManager.refreshTab();
	}

	public static void initVCOATECharacterization(Config config) {
		Log.i("Initialize VCO ATE mode");
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("VCO"));

		// MEASURE CONFIG
		VCOATEManager.nTune = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_POINT).asInteger(1000); // nTune
		VCOATEManager.dutTuneMin = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_TUNESTART).asDouble(0); // dutTuneMin
		VCOATEManager.dutTuneMax = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_TUNESTOP).asDouble(3);  // dutTuneMax
		VCOATEManager.supplyOn1 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_SUPPLY_STAT.addParameter("1"))
				.asBoolean(false); // supplyOn1
		VCOATEManager.supplyOn2 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_SUPPLY_STAT.addParameter("2"))
				.asBoolean(false); // supplyOn2
		VCOATEManager.supply1 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_SUPPLY_VOLT.addParameter("1"))
				.asDouble(0);      // supply1
		VCOATEManager.supply2 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_SUPPLY_VOLT.addParameter("2"))
				.asDouble(0);      // supply2
		VCOATEManager.enableFrequency = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_FREQ)
				.asBoolean(true);  // enableFrequency
		VCOATEManager.enableKvco = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_KVCO)
				.asBoolean(true);      // enableKvco
		VCOATEManager.enableCurrent = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_ISUP)
				.asBoolean(true);    // enableCurrent
		VCOATEManager.enablePower = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_POW)
				.asBoolean(true);        // enablePower
		VCOATEManager.enablePushing = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_KPUS)
				.asBoolean(true);     // enablePushing
		VCOATEManager.enablePhasenoise = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_EN_PN)
				.asBoolean(true);   // enablePhasenoise
		// Offsets 1 to 8 are queried with one-based indices and stored at index i. The reply is
		// scaled by 0.001 from Hz to kHz, so 250000 gives 250 and the default -1000 gives -1.
		for (int i=0; i<8; i++) {
			double freqHz = (ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_PNOFFSETX.addParameter(""+(i+1))).asDouble(-1000));
			VCOATEManager.pnOffsetKHz[i] = 0.001*freqHz;
		}
		// Enum.valueOf needs the reply to match a DUTType constant name exactly; any other text
		// throws IllegalArgumentException.
		VCOATEManager.dutType = VCOCharacterizationTab.DUTType.valueOf(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_VCO_CONFIG_DUTTYPE).asString());

		VCOATEManager.refreshGUIFromConfig();

		// Pulse enable is turned off only after the GUI has been refreshed from the values just
		// read.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
	}

	public static void initSpectrumMonitoring(Config config) {
		// RF off and MODE ATE setup
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("SPEC"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
		// "%.1f" uses the default locale, which Main sets to en-US, so the parameter is "6.9"; a
		// locale with a decimal comma would give "6,9".
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_TUNE_INT_VOLT.addParameter(String.format("%.1f", 6.9)));
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.getGainCommand().addParameter("0"));

		// With firmware older than 0.4.121b1 the reads are skipped, so SpecManager2 keeps its
		// current values and its GUI is not refreshed here.
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.121b1")) {
			// load GUI and config
			SpecManager2.startFrequency = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_FREQSTART).asDouble(SpecManager2.startFrequency);
			SpecManager2.stopFrequency = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_FREQSTOP).asDouble(SpecManager2.stopFrequency);
			SpecManager2.rbw = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_RBW).asDouble(SpecManager2.rbw);
			SpecManager2.referenceLevel = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_REFERENCELEVEL).asDouble(SpecManager2.referenceLevel);
			SpecManager2.iterations = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_ITERATIONS).asInteger(SpecManager2.iterations);
			SpecManager2.points = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_POINTS).asInteger(SpecManager2.points);
	
			// vbw is the span divided by the point count: start 1e6, stop 101e6 and 1000 points
			// give 1e5. It is computed after points is read, so it uses the device's count.
			SpecManager2.vbw = (SpecManager2.stopFrequency - SpecManager2.startFrequency) / SpecManager2.points;
			SpecManager2.refreshGUIFromConfig();
		}
	}
}
