package dorrito.apph.meas.measurements.beat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.SCPI;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

class BeatReadTest {

	private static final double CARRIER_HZ = 1e9;
	/** The stand-in's beat at 0 dBm: peak amplitude 0.8 V * tanh(0.5) at the mixer output. */
	private static final double BEAT_PEAK_V = 0.8 * Math.tanh(0.5);

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connectAndEnterMeasurement() throws Exception {
		standIn = StandIn.startAndConnect();
		standIn.setCarrier(CARRIER_HZ);
		standIn.setPower(0);
		// the beat is read inside a measurement: wait until the periodic search has picked the
		// measurement of the selected type, then hold periodic searches off
		final long end = System.currentTimeMillis() + 15_000;
		// Bounded at 15 s; setup goes on even if the search never shows.
		while (ThreadManager.getCurrentMeasurement() != eMeasRequest.START_PERIODIC_FREQSEARCH
				&& System.currentTimeMillis() < end)
			Thread.sleep(5);
		// Set before the stop, so periodic searches stay off once everything is stopped.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.stopAllMeasurements();

		// open loop, the reference 500 kHz above the carrier, as PhNMeasurement sets it for the read
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", CARRIER_HZ + 500e3)));
	}

	@BeforeEach
	void startMeasurement() {
		ThreadManager.getMeasurementCommunication().signalMeasurementStarted(eMeasRequest.START_MEASUREMENT);
	}

	@AfterAll
	static void leave() {
		ThreadManager.getMeasurementCommunication().signalMeasurementStarted(eMeasRequest.STOP);
		ThreadManager.periodicMeasurementsBlocked = false;
		ConnectionHandler.disconnect();
		standIn.stop();
	}

	@Test
	void kphiIsHalfThePeakToPeakBeatOfEachBoardAsked() {
		// Index 0 holds board A and index 1 board B; a board not asked stays 0, and the last
		// argument varies between 4 and 1.
		double[] kphi = BeatRead.getKphi(Board.BOTH, false, CARRIER_HZ, 4096, 4);
		assertEquals(BEAT_PEAK_V, kphi[0], 2e-3);
		assertEquals(BEAT_PEAK_V, kphi[1], 2e-3);

		kphi = BeatRead.getKphi(Board.A, false, CARRIER_HZ, 4096, 1);
		assertEquals(BEAT_PEAK_V, kphi[0], 2e-3);
		assertEquals(0, kphi[1]);

		kphi = BeatRead.getKphi(Board.B, false, CARRIER_HZ, 4096, 4);
		assertEquals(0, kphi[0]);
		assertEquals(BEAT_PEAK_V, kphi[1], 2e-3);
		assertTrue(ConnectionHandler.isConnected());
	}

	@Test
	void aStoppedMeasurementGivesZerosInsteadOfWaitingForATrace() {
		// Stops the measurement that startMeasurement opened; getKphi must then return zeros at
		// once.
		ThreadManager.getMeasurementCommunication().stopMeasurement();
		assertArrayEquals(new double[] { 0, 0 }, BeatRead.getKphi(Board.BOTH, false, CARRIER_HZ, 4096, 4));
	}
}
