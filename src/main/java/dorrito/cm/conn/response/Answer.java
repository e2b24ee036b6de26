package dorrito.cm.conn.response;

import dorrito.apph.threadmanager.Helper;

import java.util.Arrays;

/**
 * The raw reply of the device to one query, with readers for the forms the device answers in:
 * text (numbers, booleans, strings) and the binary block "#&lt;n&gt;&lt;len&gt;&lt;data&gt;", in which n is the
 * number of digits of len and len the number of data bytes.
 */
public class Answer
{
	/** Number of counter values per record of the time stability read. */
	private static final int STABILITY_ROWS = 8;

	private final byte[] data;

	public Answer(byte[] data)
	{
		// A null reply becomes an empty one, so every reader works without a null check; asString
		// then gives "" and getBlock gives null.
		this.data = data != null ? data : new byte[0];
	}

	public byte[] asByteArray()
	{
		return data;
	}

	/**
	 * @return the reply as text, without the leading and trailing white space
	 */
	public String asString()
	{
		return new String(data).trim();
	}

	/**
	 * @return the reply as number, or NaN if it is none
	 */
	public double asDouble()
	{
		return asDouble(Double.NaN);
	}

	public double asDouble(double defaultValue)
	{
		return Helper.str2Double(asString(), defaultValue);
	}

	/**
	 * Accepts a whole number, or a decimal one, which is truncated.
	 */
	public int asInteger(int defaultValue)
	{
		String s = asString();
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// parseInt rejects "3.7", so the value is taken from the double and cast, which
			// truncates toward zero: "3.7" gives 3 and "-3.7" gives -3. Values beyond the int
			// range saturate at Integer.MAX_VALUE or MIN_VALUE.
			double d = asDouble(Double.NaN);
			return Double.isNaN(d) ? defaultValue : (int) d;
		}
	}

	/**
	 * Accepts 1/0, ON/OFF and TRUE/FALSE in any case.
	 */
	public boolean asBoolean(boolean defaultValue)
	{
		try
		{
			return Helper.parseBoolean(asString(), defaultValue);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Reads the block of little-endian float32 values. Values at or below -1000 mark points the
	 * device could not measure and become NaN.
	 *
	 * @return the values, or null if the reply is no valid block
	 */
	public double[] asFloatList()
	{
		byte[] block = getBlock();
		if (block == null)
			return null;

		// Trailing bytes that do not fill a whole float are dropped: 10 data bytes give 2 values.
		double[] out = new double[block.length / 4];
		for (int i = 0; i < out.length; i++)
		{
			float value = Float.intBitsToFloat(Helper.getIntFrom4Bytes(block, i * 4));
			out[i] = value <= -1000 ? Double.NaN : value;
		}
		return out;
	}

	/**
	 * Reads the counter records of the time stability measurement: a block of records of 8
	 * little-endian unsigned 32 bit counters each.
	 *
	 * @return one row per counter (8 rows), one column per record, or null if the reply is no
	 *         valid block
	 */
	public double[][] asStabilityFloatList()
	{
		byte[] block = getBlock();
		if (block == null)
			return null;

		// One record is 8 counters of 4 bytes, 32 bytes. 100 data bytes give 3 records, and the
		// last 4 bytes are dropped.
		int records = block.length / (4 * STABILITY_ROWS);
		double[][] out = new double[STABILITY_ROWS][records];
		for (int r = 0; r < records; r++)
		{
			for (int row = 0; row < STABILITY_ROWS; row++)
			{
				// Read unsigned, so a counter above 2^31 stays positive: 0xFFFFFFFF becomes
				// 4294967295.
				out[row][r] = Integer.toUnsignedLong(Helper.getIntFrom4Bytes(block, (r * STABILITY_ROWS + row) * 4));
			}
		}
		return out;
	}

	/**
	 * @return the data bytes of the "#&lt;n&gt;&lt;len&gt;" block, or null if the header is invalid
	 */
	private byte[] getBlock()
	{
		if (data.length < 2 || data[0] != '#')
			return null;
		int ndigits = data[1] - '0';
		// A header whose digit count is not a digit, or whose length digits are not all present,
		// is rejected. n = 0 gives length 0 and an empty block.
		if (ndigits < 0 || ndigits > 9 || data.length < 2 + ndigits)
			return null;
		int len = 0;
		for (int i = 0; i < ndigits; i++)
		{
			byte b = data[2 + i];
			if (b < '0' || b > '9')
				return null;
			// At most 9 digits, so len stays at or below 999999999 and cannot overflow an int.
			len = len * 10 + (b - '0');
		}
		int start = 2 + ndigits;
		// A short reply is cut to the bytes present instead of being rejected. Bytes past len,
		// such as a line end, are dropped: "#13abcd\n" gives "abc" and "#15abc" also gives "abc".
		return Arrays.copyOfRange(data, start, start + Math.min(len, data.length - start));
	}
}
