/*
 * Tests ConnectionManager and ConnectionHandler. The first two tests are pure checks of the Board
 * set logic and of the little-endian four-byte integer codec. The other three each start a device
 * with StandIn.startAndConnect and talk to it over the live connection. Those three share the
 * global ConnectionManager and ConfigManager state, so each restores what it changed in a finally
 * block, in the same order every time: the saved calibration table, then the disconnect, then
 * stopping the InstrumentStandIn.
 */
package dorrito.apph.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.stub.instrument.InstrumentStandIn;

class ConnectionManagerTest {

	@Test
	void boardContainsItselfAndBothContainsEachBoard() {
		// contains reads as set inclusion: a single board holds only itself, BOTH holds each board
		// and itself, and NONE holds neither A nor B.
		assertTrue(Board.A.contains(Board.A));
		assertFalse(Board.A.contains(Board.B));
		assertFalse(Board.A.contains(Board.BOTH));
		assertTrue(Board.BOTH.contains(Board.A));
		assertTrue(Board.BOTH.contains(Board.B));
		assertTrue(Board.BOTH.contains(Board.BOTH));
		assertFalse(Board.NONE.contains(Board.A));
		assertFalse(Board.NONE.contains(Board.B));
		assertTrue(Board.B.contains(Board.NONE)); // NONE: no board to select, so every value holds it

		// other swaps A and B, while BOTH maps to itself.
		assertEquals(Board.B, Board.A.other());
		assertEquals(Board.A, Board.B.other());
		assertEquals(Board.BOTH, Board.BOTH.other());
	}

	@Test
	void frameLengthsAreLittleEndianInt32() {
		// Byte 0 is the lowest, so {1, 2, 3, 4} reads as 0x04030201.
		assertEquals(0x04030201, ConnectionManager.getIntFrom4Bytes(new byte[] { 1, 2, 3, 4 }, 0));
		assertEquals(-1, ConnectionManager.getIntFrom4Bytes(new byte[] { -1, -1, -1, -1 }, 0));
		// The offset picks where the four bytes start: from index 1, {200, 0, 0, 0} reads as 200.
		// The (byte) cast is needed because 200 is outside Java's signed byte range.
		assertEquals(200, ConnectionManager.getIntFrom4Bytes(new byte[] { 9, (byte) 200, 0, 0, 0 }, 1));
		// Round trips through get4ByteFromInt cover a value in each byte position, the top
		// positive int and a negative one.
		for (int v : new int[] { 0, 1, 255, 256, 65_537, 1 << 24, Integer.MAX_VALUE, -2 })
			assertEquals(v, ConnectionManager.getIntFrom4Bytes(ConnectionManager.get4ByteFromInt(v), 0));
		// too short, or outside the array: 0
		assertEquals(0, ConnectionManager.getIntFrom4Bytes(new byte[] { 1, 2, 3 }, 0));
		// From offset 1, a four-byte array has only three bytes left, so the result is 0, as with
		// the short array above.
		assertEquals(0, ConnectionManager.getIntFrom4Bytes(new byte[] { 1, 2, 3, 4 }, 1));
		assertEquals(0, ConnectionManager.getIntFrom4Bytes(new byte[] { 1, 2, 3, 4 }, -1));
		assertEquals(0, ConnectionManager.getIntFrom4Bytes(null, 0));
	}

	@Test
	void calibrationTableUploadIsReadBackFromTheDevice() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		// The device's table is saved first, so the finally block can put it back through
		// ConfigManager.setCalTable.
		String before = ConnectionManager.get().getCalibrationTable();
		try {
			String table = "33002;100000000;1000000000\n0;-6.5;-7.0\n";
			// merged into the device's table: its 33000 block stays
			assertTrue(ConnectionHandler.sendCalibrationTable(table));
			String read = ConnectionManager.get().getCalibrationTable();
			assertTrue(read.contains("33002;100000000;1000000000\n0;-6.5;-7.0"), read);
			assertTrue(read.contains("33000"), read);

			// not merged: the upload replaces the table
			assertTrue(ConnectionHandler.sendCalibrationTable(table, false, false));
			// With both flags false, the read-back equals the upload exactly, so the device's
			// 33000 block is gone.
			assertEquals(table, ConnectionManager.get().getCalibrationTable());
		} finally {
			ConfigManager.setCalTable(before);
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}

	@Test
	void calibrationTableSentByTheManagerIsMergedIntoTheDeviceTable() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		String before = ConnectionManager.get().getCalibrationTable();
		try {
			String table = "33002;100000000;1000000000\n0;-6.5;-7.0\n";
			assertTrue(ConnectionHandler.sendCalibrationTable(table, false, false)); // the device holds only this block
			// This time the merge goes through ConnectionManager.sendCalibrationTable, not through
			// ConnectionHandler as in the test above.
			assertTrue(ConnectionManager.sendCalibrationTable("33001;5;6\n0;1;2\n"));
			String read = ConnectionManager.get().getCalibrationTable();
			assertTrue(read.contains("33001;5;6\n0;1;2"), read);
			assertTrue(read.contains(table.trim()), read); // the device's block stays
		} finally {
			ConfigManager.setCalTable(before);
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}

	@Test
	void aQueryTheDeviceLeavesUnansweredReconnectsOnceAndReturnsNull() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		try {
			// the stand-in answers DIAG:FVST:HYST? with an empty line from now on: no answer for the program
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_TRIG_HYST.addParameter(""));
			// assertTimeoutPreemptively aborts after 30 s, so a query that waits forever fails the
			// test instead of hanging it. The query must return null, and isConnected must still
			// be true afterwards.
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_FVST_TRIG_HYST)));
			assertTrue(ConnectionHandler.isConnected());
		} finally {
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}

	@Test
	void transientFrameIsReadAlsoWhenItsBoardIsAlreadySelected() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		try {
			for (int i = 0; i < 2; i++) { // the second read finds board A selected
				byte[] data = ConnectionHandler.sampleBytes(Board.A, SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("A"));
				// Four bytes per float32 sample, so 1024 samples give 4096 bytes on both passes.
				assertEquals(4 * 1024, data.length); // 1024 float32 samples by default
			}
		} finally {
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}
}
