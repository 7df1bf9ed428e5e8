package com.velsavia.jpeg;

import java.text.ParseException;

/**
 * A 16-bit unsigned value (big-endian) in JPEG data, such as a segment length, a number of
 * lines or a number of samples per line.
 */
class UnsignedShort
{
	/**
	 * The number of bytes that the value takes.
	 */
	final int length = 2;

	/**
	 * The value.
	 */
	final int value;

	/**
	 * Constructor, reads the value from the data, starting at the specified offset.
	 *
	 * @param data   the JPEG data.
	 * @param offset the offset to the value.
	 * @throws ParseException if the data end before the value.
	 */
	UnsignedShort(final byte[] data,
	              final int offset)
	throws ParseException
	{
		if (offset < 0 || offset + 1 >= data.length)
			throw new ParseException("not a count value: end of data", offset);
		this.value = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	@Override
	public String toString()
	{
		return Integer.toString(this.value);
	}

} // class UnsignedShort
