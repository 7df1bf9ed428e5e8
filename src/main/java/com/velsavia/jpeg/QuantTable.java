package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * Encapsulates a JPEG quantization table.
 */
class QuantTable
{
	/**
	 * The number of values in a table.
	 */
	static final int N_VALUES = 64;

	/**
	 * Table ID (0 to 3).
	 */
	int tableId = 0;

	/**
	 * Element precision: 0 for 8-bit values, 1 for 16-bit values.
	 */
	int precision = 0;

	/**
	 * The quantization values, in zig-zag order (the order in which they are stored).
	 */
	final int[] values = new int[N_VALUES];

	/**
	 * Extracts quantization tables from a byte array (the data of a DQT segment).
	 *
	 * @param byteArray   the JPEG data.
	 * @param offset      the offset to the first table, just after the segment length.
	 * @param segmentLength the segment length, which includes its own two bytes.
	 * @param quantTables all quantization tables, indexed by table ID; the tables read are put here.
	 * @return the number of bytes consumed.
	 * @throws ParseException if a table cannot be parsed.
	 */
	static int parseTables(final byte[] byteArray,
	                       final int offset,
	                       final UnsignedShort segmentLength,
	                       final QuantTable[] quantTables)
	throws ParseException
	{
		int length = 0; // how many bytes we've consumed
		while (length < segmentLength.value - 2) // until the end of the segment
		{
			if (byteArray.length <= offset + length)
				throw new ParseException("not a quantization table: end of data", offset + length);
			final byte tableHeader = byteArray[offset + length++];
			final QuantTable table = new QuantTable();
			table.precision = (tableHeader >>> 4) & 0x0F;
			table.tableId = tableHeader & 0x0F;
			if (table.precision > 1)
				throw new ParseException("invalid quantization table precision: " + table.precision, offset + length - 1);
			if (table.tableId > 3)
				throw new ParseException("invalid quantization table ID: " + table.tableId, offset + length - 1);
			final int bytesPerValue = table.precision + 1;
			if (byteArray.length < offset + length + N_VALUES * bytesPerValue)
				throw new ParseException("not a quantization table: end of data", offset + length);
			for (int i = 0; i < N_VALUES; i++)
			{
				if (bytesPerValue == 1)
					table.values[i] = byteArray[offset + length] & 0xFF;
				else
					table.values[i] = ((byteArray[offset + length] & 0xFF) << 8) | (byteArray[offset + length + 1] & 0xFF);
				length += bytesPerValue;
			}
			// A later table with the same ID replaces the earlier one.
			quantTables[table.tableId] = table;
		}
		return length;
	}

	@Override
	public String toString()
	{
		return "<quanttbl (Tq=" + this.tableId + " Pq=" + this.precision + ")>";
	}

} // class QuantTable
