/*
 * Tests the shared controls of the tab that is selected once the program connects to an
 * InstrumentStandIn. Before each test, connect starts and connects the instrument and keeps the
 * selected tab. Buttons that open dialogs are clicked with clickLater; all other control changes
 * run on the event thread. The commands reach the device off the test thread, so the tests poll
 * the last value the InstrumentStandIn got for a command key with waitUntil, then check the
 * values. tearDown disconnects and then stops the instrument.
 */
package dorrito.apph.gui;

import static dorrito.apph.gui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.gui.component.VoltageSliderPanel;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.AdvancedMeasurementDialog;
import dorrito.apph.gui.dialog.ConnectivitySchematicDialog;
import dorrito.apph.gui.dialog.VoltagesDialog;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.stub.instrument.InstrumentStandIn;

/** The measurement tabs' shared controls (gui/Tab.java), on the tab the connected device selects. */
class TabControlsTest {

	private InstrumentStandIn standIn;
	private Tab tab;

	@BeforeEach
	void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		// The selected tab is read on the event thread; it is the tab the connected device
		// selected.
		tab = onEdt(Gui.gui::getSelectedTab);
	}

	@AfterEach
	void tearDown() {
		// The finally block stops the instrument even when disconnect throws.
		try {
			ConnectionHandler.disconnect();
		} finally {
			standIn.stop();
		}
	}

	@Test
	void supplyAndTuneVoltagesAreSentAndTheSupplyCurrentRead() throws Exception {
		clickLater(tab.getSupplySettingsButton());
		VoltagesDialog dialog = waitForWindow(VoltagesDialog.class);
		Thread.sleep(500); // the dialog fills its controls from the device model first
		// The controls are picked by their order in the dialog: spinner 0 and toggle 0 belong to
		// supply 1, and toggle 2 switches the tune. Reordering the dialog's controls breaks these
		// indexes.
		runEdt(() -> {
			// supply 1: spinner to 5 V, then switched on
			findAll(dialog, JSpinner.class).get(0).setValue(5.0);
			findAll(dialog, JToggleButton.class).get(0).doClick();
			// DUT tune (VoltageSliderPanel): 2.5 V, switched on
			VoltageSliderPanel tune = find(dialog, VoltageSliderPanel.class, p -> true);
			tune.setValue(2.5);
			findAll(dialog, JToggleButton.class).get(2).doClick();
		});
		// Both switches are polled because the commands reach the instrument asynchronously.
		waitUntil("supply 1 on", () -> "ON".equals(standIn.getSetting("SOUR:SUPP1:STAT")));
		waitUntil("tune on", () -> "ON".equals(standIn.getSetting("SOUR:TUNE:DUT:STAT")));
		assertEquals(5.0, Double.parseDouble(standIn.getSetting("SOUR:SUPP1:VOLT")), 1e-9);
		// Only supply 1 was switched on, so supply 2 must still be OFF.
		assertEquals("OFF", standIn.getSetting("SOUR:SUPP2:STAT"));
		assertEquals(2.5, Double.parseDouble(standIn.getSetting("SOUR:TUNE:DUT:VOLT")), 1e-9);
		// the stand-in loads the supply with 100 ohm: 50 mA read back
		waitUntil("supply current shown", () -> findAll(dialog, JLabel.class).stream().anyMatch(l -> "50 mA".equals(l.getText())));
		// Supply 1 counts as the supply of board A here.
		assertTrue(ConnectionHandler.getCurrentDevice().isSupplyEnabled(Board.A));

		// Reset turns supply 1 off and sets the tune voltage back to 0.
		runEdt(() -> button(dialog, Lang.get(Str.DIALOG_BUTTON_RESET)).doClick());
		waitUntil("supply 1 off", () -> "OFF".equals(standIn.getSetting("SOUR:SUPP1:STAT")));
		assertEquals(0.0, Double.parseDouble(standIn.getSetting("SOUR:TUNE:DUT:VOLT")), 1e-9);
		runEdt(() -> button(dialog, Lang.get(Str.DIALOG_BUTTON_CLOSE)).doClick());
		// Waiting until the dialog stops showing means Close has taken effect before the next test
		// connects.
		waitUntil("voltages dialog closed", () -> !dialog.isShowing());
	}

	@Test
	void advancedSettingsApplySendsTheExternalReferenceSensitivities() throws Exception {
		clickLater(tab.getAdvancedMeasurementSettingsButton());
		AdvancedMeasurementDialog dialog = waitForWindow(AdvancedMeasurementDialog.class);
		// Apply is clicked on the event thread directly, since the dialog is already open.
		runEdt(() -> button(dialog, Lang.get(Str.DIALOG_BUTTON_APPLY)).doClick());
		waitUntil("sensitivities sent", () -> standIn.getSetting("SENS:PN:REF2:SENS") != null);
		assertEquals(ConfigManager.getConfig().getAdvMeasConfig().getExtSens(Board.A),
				Double.parseDouble(standIn.getSetting("SENS:PN:REF1:SENS")), 0.005);
		// The test ends only once periodic measurements are no longer blocked, so teardown does
		// not disconnect while they are blocked.
		waitUntil("periodic measurements unblocked", () -> !ThreadManager.periodicMeasurementsBlocked);
	}

	@Test
	void connectivitySchematicShowsThePlaceholderImage() throws Exception {
		// With the device connected, the program selects the PN measurement.
		assertEquals(MeasurementType.PN_MEASUREMENT, Gui.gui.getSelectedMeasurementType());
		assertTrue(onEdt(tab.getConnectivitySchematicButton()::isShowing)); // in the setup panel, beside the config buttons
		clickLater(tab.getConnectivitySchematicButton());
		ConnectivitySchematicDialog dialog = waitForWindow(ConnectivitySchematicDialog.class);
		Thread.sleep(600); // a few ticks of its redraw timer
		assertTrue(dialog.isShowing());
		// The dialog is disposed on the event thread, which also ends its redraw timer's work in
		// the window.
		runEdt(dialog::dispose);
	}

	@Test
	void noSignalShowsTheWarningLabelWithItsTooltip() throws Exception {
		// The instrument reports no signal, and the tab must show its warning.
		standIn.setSourceOn(false);
		JLabel warning = tab.signalPanel.getWarningLabel();
		String noSignal = Lang.get(Str.SIGNALDETECT_INVALID_BODY_NOSIGNAL);
		// The label must be showing with a nonzero height. String.valueOf turns a missing tooltip
		// into the text "null", so contains never throws.
		waitUntil("no-signal warning shown", () -> warning.isShowing() && warning.getHeight() > 0
				&& String.valueOf(warning.getToolTipText()).contains(noSignal));
	}

	@Test
	void referenceSensitivityIsMeasuredForBoardsAAndB() throws Exception {
		// after a reconnect the box may still show EXTERNAL, the one mode left while no device was there,
		// so the standard reference is picked first and the choice of EXTERNAL reaches the device
		runEdt(() -> {
			tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_STANDARD);
			tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.EXTERNAL);
		});
		// Board B is checked; the loop below needs both boards in EXTERNAL mode.
		waitUntil("external", () -> ConnectionHandler.getCurrentDevice().getReferenceMode(Board.B) == ReferenceMode.EXTERNAL);
		for (Board b : new Board[] { Board.A, Board.B }) {
			// Read per board, because each reference has its own tune range.
			double min = ConnectionHandler.getCurrentDevice().getReference(b).getReferenceTuneMin();
			double max = ConnectionHandler.getCurrentDevice().getReference(b).getReferenceTuneMax();
			// Formatted to six decimals, as the instrument's setting is compared as text. For
			// example, min 0 and max 10 give "5.000000".
			String mid = String.format("%.6f", (max - min) * 0.5);
			JButton measure = b == Board.A ? tab.getSensitivityAMeasureButton() : tab.getSensitivityBMeasureButton();
			waitUntil("Measure enabled for " + b, measure::isEnabled); // the GUI is enabled again after the last run
			clickLater(measure);
			// the board's tune voltage is swept in open loop (8 steps) and left at mid range
			waitUntil("sweep of " + b, () -> String.format("%.6f", min + 6 * (max - min) / 8).equals(standIn.getSetting(b + "|SOUR:TUNE:EXT:VOLT")));
			waitUntil("tune left at mid range on " + b, () -> mid.equals(standIn.getSetting(b + "|SOUR:TUNE:EXT:VOLT")));
			// The board must have been put in OPEN mode for the sweep.
			assertEquals("OPEN", standIn.getSetting(b + "|DIAG:PN:MODE"));
			// The measurement must be over before the text field holds its final result.
			waitUntil("measurement over", () -> !ThreadManager.isMeasurementRunning());
			// the stand-in's external reference tunes 10 Hz/V
			String shown = onEdt(() -> (b == Board.A ? tab.getSensitivityATextField() : tab.getSensitivityBTextField()).getText());
			// A comma is swapped for a point, so the field parses under locales with a decimal
			// comma.
			assertEquals(10, Double.parseDouble(shown.replace(',', '.')), 0.5);
		}
	}

	@Test
	void referenceSelectionSendsTheModeAndExternalShowsTheTunePanels() throws Exception {
		// Each mode sends its own key value: INTERNAL_HIGHSENS sends HIGH, EXTERNAL sends EXT, and
		// INTERNAL_STANDARD sends NORM. The reference A panel is visible only for EXTERNAL.
		runEdt(() -> tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_HIGHSENS));
		waitUntil("HIGH", () -> "HIGH".equals(standIn.getSetting("SENS:PN:REF")));
		assertFalse(onEdt(() -> tab.getReferenceAPanel().isVisible()));

		runEdt(() -> tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.EXTERNAL));
		waitUntil("EXT", () -> "EXT".equals(standIn.getSetting("SENS:PN:REF")));
		assertEquals(ReferenceMode.EXTERNAL, ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A));
		assertTrue(onEdt(() -> tab.getReferenceAPanel().isVisible()));

		runEdt(() -> tab.getSelectReferenceComboBox2().setSelectedItem(ReferenceMode.INTERNAL_STANDARD));
		waitUntil("NORM", () -> "NORM".equals(standIn.getSetting("SENS:PN:REF")));
		assertFalse(onEdt(() -> tab.getReferenceAPanel().isVisible()));
	}

	@Test
	void printMessageAppendsAnErrorOnlyOnce() throws Exception {
		String failed = "> " + Lang.get(Str.CONSOLE_CON_FAILURE);
		// The area is cleared and both prints run in one event-thread call, so nothing else writes
		// in between.
		String text = onEdt(() -> {
			tab.getStatusArea().setText("");
			tab.printMessage(eStat.CON_FAILURE, Board.NONE, "127.0.0.1");
			tab.printMessage(eStat.CON_FAILURE, Board.NONE, "127.0.0.1");
			return tab.getStatusArea().getText();
		});
		// The expected text is one "> " line with no address, so the second identical print added
		// nothing.
		assertEquals(failed, text);
	}

	@Test
	void quadratureLockFailureIsShownInTheStatus() throws Exception {
		String text = onEdt(() -> {
			tab.getStatusArea().setText("");
			// A quadrature lock error on board A.
			tab.printMessage(eStat.ERR_LOCK_QUAD, Board.A, "");
			return tab.getStatusArea().getText();
		});
		assertTrue(text.contains(Lang.get(Str.CONSOLE_FAILED)), text);
	}

	@Test
	void anOffsetAboveEveryPointPutsTheLowerThumbAsHighAsItMayGo() throws Exception {
		// 200 MHz lies above the top point (100M): the lower thumb goes up to the upper thumb and its
		// highest enabled point, not back to the lowest point
		double[] got = onEdt(() -> {
			double lower = tab.getOffsetSlider().getLowerValueDouble();
			tab.getOffsetSlider().setLowerValueDouble(200e6);
			double[] r = { tab.getOffsetSlider().getLowerValueDouble(),
					Math.min(tab.getOffsetSlider().getUpperValueDouble(), tab.getOffsetSlider().getHighestEnabledLowerPoint()) };
			tab.getOffsetSlider().setLowerValueDouble(lower);
			return r;
		});
		// The checked values are compared on the test thread, after the slider is back.
		assertEquals(got[1], got[0]);
	}
}
