package dorrito.stub.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.SCPI;

/** The stand-in treats a header's long and short form as one, as SCPI does. */
class InstrumentStandInTest {

	@Test
	void whatTheProgramSetsInOneFormItReadsBackInTheOther() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		try {
			// SENS:PN:FREQ:START set, SENS:PN:FREQ:STAR? asked
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_OFFSET_MIN.addParameter("100"));
			// Default 0, so a missing answer cannot pass for 100.
			assertEquals(100, ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_OFFSETMIN).asDouble(0));
			// SENS:PN:PULS set, SENS:PN:PULSE? asked
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("1"));
			assertTrue(ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_PULSE).asBoolean(false));
		} finally {
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}
}
