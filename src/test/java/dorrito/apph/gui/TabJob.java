package dorrito.apph.gui;

import java.util.function.BooleanSupplier;

import dorrito.apph.StandIn;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Test-side steps of the measurement jobs: connect the program to a stand-in that reports the given
 * options, pick the job's tab as a user does, start a run through the program's request queue, and
 * wait for what the program shows.
 */
final class TabJob {

	private TabJob() {
	}

	/**
	 * Polls every 20 ms until the deadline, then tests once more, so a condition that turns true
	 * during the last sleep still counts. A timeout of 0 still tests the condition once.
	 */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Starts the program and a stand-in reporting these options, and connects as Device > Connect does. */
	static InstrumentStandIn connect(String... options) throws Exception {
		StandIn.startProgram();
		InstrumentStandIn standIn = StandIn.start();
		standIn.setOptions(options);
		ConnectionHandler.setCurrentDevice("127.0.0.1");
		return standIn;
	}

	static Tab tab(PlotMeasurementType type) {
		return Gui.gui.getTabByPlotMeasurementType(type);
	}

	/** True when the tab is offered in the tab row (Gui.refreshGui TAB_AVAILABILITY). */
	static boolean offered(Tab tab) throws Exception {
		// A tab counts as offered while it is attached to a container; the short sleep lets a
		// pending refresh of the tab row run first.
		ThreadManager.sleepMs(50);
		return SwingDriver.onEdt(() -> tab.getParent() != null);
	}

	/**
	 * Waits for the tab to be offered, selects it as a click on its title does, and waits until the
	 * program has put the instrument into the tab's mode (SENS:MODE) and read its settings back.
	 */
	static void select(Tab tab, MeasurementType type, InstrumentStandIn standIn, String mode) throws Exception {
		if (!waitFor(() -> tab.getParent() != null, 5000))
			throw new AssertionError("tab not offered: " + type);
		SwingDriver.onEdt(() -> {
			Gui.gui.selectMeasurementTab(type);
			return null;
		});
		if (!waitFor(() -> Gui.gui.getSelectedMeasurementType() == type, 5000))
			throw new AssertionError("tab not selected: " + type);
		// The mode alone is not enough; the wait also requires
		// ThreadManager.periodicMeasurementsBlocked to be clear, and then allows 300 ms more.
		if (!waitFor(() -> mode.equals(standIn.getSetting("SENS:MODE")) && !ThreadManager.periodicMeasurementsBlocked, 10000))
			throw new AssertionError("mode not set: " + mode);
		ThreadManager.sleepMs(300);
	}

	/** Queues the start request of the tab's start button and waits until the run has ended. */
	static void measure(long timeoutMs) throws Exception {
		// If an earlier START_MEASUREMENT were still running, the first wait below would pass at
		// once and the second would follow the old run.
		waitIdle(timeoutMs);
		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		// Waits for the start and then for the end; waiting only for "not START" would pass before
		// the queue picks up the request.
		if (!waitFor(() -> ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT, timeoutMs))
			throw new AssertionError("measurement did not start");
		if (!waitFor(() -> ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT, timeoutMs))
			throw new AssertionError("measurement did not end");
	}

	/** Waits until no measurement (or periodic search) runs. */
	static void waitIdle(long timeoutMs) throws InterruptedException {
		// The result of the wait is ignored, so callers go on after the timeout.
		waitFor(() -> !ThreadManager.getCurrentMeasurement().isRunning(), timeoutMs);
	}

	static String status(Tab tab) throws Exception {
		return SwingDriver.onEdt(() -> tab.getStatusArea().getText());
	}

	static void clearStatus(Tab tab) throws Exception {
		SwingDriver.onEdt(() -> {
			tab.getStatusArea().setText("");
			return null;
		});
	}

	/** Disconnects, stops the stand-in and selects the absolute phase noise tab again. */
	static void leave(InstrumentStandIn standIn) throws Exception {
		// A running measurement is stopped before disconnecting. The absolute phase noise tab is
		// selected again so later tests start from it.
		ThreadManager.addMeasRequest(eMeasRequest.STOP);
		waitIdle(10000);
		ConnectionHandler.disconnect();
		if (standIn != null)
			standIn.stop();
		SwingDriver.onEdt(() -> {
			Gui.gui.selectMeasurementTab(MeasurementType.PN_MEASUREMENT);
			return null;
		});
	}
}
