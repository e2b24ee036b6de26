package dorrito.cm.conn.response;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager;
import dorrito.stub.instrument.InstrumentStandIn;

class AnswerTest {

	private static Answer text(String s) {
		return new Answer(s.getBytes(StandardCharsets.US_ASCII));
	}

	/** "#&lt;n&gt;&lt;len&gt;" followed by the data, len given by the caller. */
	private static Answer block(int len, byte[] data) {
		// For example, len 20 gives "#220": a digit count of 2, then 20.
		byte[] head = ("#" + Integer.toString(len).length() + len).getBytes(StandardCharsets.US_ASCII);
		return new Answer(ByteBuffer.allocate(head.length + data.length).put(head).put(data).array());
	}

	private static byte[] floats(float... v) {
		// Little-endian, the order asFloatList is expected to read.
		ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (float f : v)
			b.putFloat(f);
		return b.array();
	}

	@Test
	void floatBlockMarksValuesAtOrBelowMinus1000AsNaN() {
		byte[] data = floats(1.5f, -1000f, -999.5f, -1e6f, 2.5e9f);
		// -1000 and -1e6 become NaN while -999.5 stays, so the limit at -1000 is inclusive.
		assertArrayEquals(new double[] { 1.5, Double.NaN, -999.5, Double.NaN, 2.5e9 }, block(data.length, data).asFloatList());

		// a length with more than one digit, and a length that is no multiple of 4: the rest is dropped
		byte[] many = floats(new float[30]);
		assertEquals(30, block(many.length, many).asFloatList().length);
		// 7 bytes hold one whole float; the 3 left over are dropped.
		assertEquals(1, block(7, floats(3f, 4f)).asFloatList().length);
		// the length in the header counts, not the bytes that follow
		assertArrayEquals(new double[] { 3 }, block(4, floats(3f, 4f)).asFloatList());

		// no block
		assertNull(text("1.5").asFloatList());
		assertNull(text("#").asFloatList());
		// "x" is not a digit count.
		assertNull(text("#x12").asFloatList());
		// "#21" announces a two-digit length but carries only one digit.
		assertNull(text("#21").asFloatList());
		assertNull(new Answer(null).asFloatList());
	}

	@Test
	void floatBlockReadsAsTheConnectionManagerReadsIt() throws Exception {
		InstrumentStandIn standIn = StandIn.startAndConnect();
		try {
			// Only the noise trace is affected; the frequency axis still holds real offsets.
			standIn.setSourceOn(false); // the noise trace is then -1000 everywhere: not measured
			for (String query : new String[] { "CALC:PN:TRACE:FREQ?", "CALC:PN:TRACE:NOIS?" }) {
				double[] viaAnswer = ConnectionManager.get().sendQuery(query).asFloatList();
				double[] viaManager = readWithManager(query);
				assertNotNull(viaAnswer, query);
				assertTrue(viaAnswer.length > 10, query);
				assertArrayEquals(viaManager, viaAnswer, query);
			}
			// With the source off, the first noise value arrives as -1000 and so reads as NaN.
			assertTrue(Double.isNaN(ConnectionManager.get().sendQuery("CALC:PN:TRACE:NOIS?").asFloatList()[0]));
		} finally {
			ConnectionHandler.disconnect();
			standIn.stop();
		}
	}

	private static double[] readWithManager(String query) {
		// Frequency queries map to CALC_OFFSET and noise queries to CALC_DATA; the manager then
		// reads the block itself.
		ConnectionManager.Cmd cmd = query.contains("FREQ") ? ConnectionManager.Cmd.CALC_OFFSET : ConnectionManager.Cmd.CALC_DATA;
		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, cmd, null);
		return ConnectionManager.readBinaryFloatList();
	}

	@Test
	void numbersAndBooleansFallBackToTheDefault() {
		// Surrounding spaces and line ends are trimmed, and exponent form is accepted.
		assertEquals(2500, text(" 2.5e3\r\n").asDouble());
		assertTrue(Double.isNaN(text("abc").asDouble()));
		assertEquals(-1, text("").asDouble(-1));

		assertEquals(42, text("42\n").asInteger(-1));
		// 12.7 is cut to 12 rather than rejected.
		assertEquals(12, text("12.7").asInteger(-1));
		assertEquals(-1, text("twelve").asInteger(-1));

		assertTrue(text("1").asBoolean(false));
		assertTrue(text("on").asBoolean(false));
		assertTrue(text("TRUE\n").asBoolean(false));
		assertFalse(text("0").asBoolean(true));
		assertFalse(text("OFF").asBoolean(true));
		// An unknown word keeps the default, here true.
		assertTrue(text("maybe").asBoolean(true));
		assertFalse(text("").asBoolean(false));
	}

	@Test
	void stabilityBlockGivesOneRowPerCounterOfUnsignedValues() {
		// Two records of eight 32-bit counters each. Counter 5 holds 0xFFFFFFF0, which as a signed
		// int is -16 but must read as 4294967280.
		ByteBuffer b = ByteBuffer.allocate(2 * 8 * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int record = 0; record < 2; record++)
			for (int counter = 0; counter < 8; counter++)
				b.putInt(counter == 5 ? 0xFFFFFFF0 : 10 * record + counter);
		double[][] rows = block(b.capacity(), b.array()).asStabilityFloatList();

		assertEquals(8, rows.length);
		// Rows are transposed: row i holds counter i across the records, so counter 3 gives 3 and
		// then 13.
		assertArrayEquals(new double[] { 0, 10 }, rows[0]);
		assertArrayEquals(new double[] { 3, 13 }, rows[3]);
		assertArrayEquals(new double[] { 4294967280.0, 4294967280.0 }, rows[5]);
		// A plain text reply is no block.
		assertNull(text("0").asStabilityFloatList());
	}
}
