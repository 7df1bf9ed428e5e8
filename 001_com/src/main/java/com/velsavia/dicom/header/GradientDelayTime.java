package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The gradient delay time of the MR shadow acquisition information, part 3 (Group 0x19).
 * <p>
 * It is stored as three big-endian doubles (24 bytes), read from the current position. With three
 * doubles (24 bytes), the ADC offset doubles that follow the sensitivity correction label and its
 * 5 skipped bytes start on an 8-byte boundary (offset 2720). The meaning of each single value is
 * not known to this reader: the values are kept in file order and shown separated by commas.
 */
class GradientDelayTime
{
	/**
	 * The values, in file order.
	 */
	final double[] values = new double[3];

	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	GradientDelayTime(final RandomAccessFile file)
			throws IOException
	{
		for (int i = 0; i < this.values.length; i++)
			this.values[i] = file.readDouble();
	}

	/**
	 * Returns the values separated by commas, for example "1.0,2.0,3.0".
	 *
	 * @return the values as text.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < this.values.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(this.values[i]);
		}
		return sb.toString();
	}
} // class GradientDelayTime
