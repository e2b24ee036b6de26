package dorrito.apph.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.stub.instrument.InstrumentStandIn;

class StandInConnectionTest {

	private InstrumentStandIn standIn;

	@AfterEach
	void tearDown() {
		ConnectionHandler.disconnect();
		standIn.stop();
	}

	@Test
	void connectsOverLanAndReadsIdentityAndOptions() throws Exception {
		standIn = StandIn.startAndConnect();
		assertTrue(ConnectionHandler.isConnected());
		final APDevice device = ConnectionHandler.getCurrentDevice();
		assertEquals(InstrumentStandIn.DEFAULT_SERIAL, device.getSerial());
		assertEquals(InstrumentStandIn.DEFAULT_FIRMWARE, device.getFirmwareVersion());
		assertFalse(device.hasOptionAPN());
		assertEquals("0", ConnectionManager.get().sendQuery("SYST:ERR:ALL?").asString().split(",")[0]);
	}
}
