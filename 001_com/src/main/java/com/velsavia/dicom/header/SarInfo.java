package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A specific absorption value of the MR shadow acquisition information, part 3 (Group 0x19): the
 * whole-body SAR or the SED.
 * <p>
 * It is stored as three big-endian doubles (24 bytes), read from the current position. It follows
 * the RF power error indicator, a double on an 8-byte boundary. The meaning of each single value
 * is not known to this reader: the values are kept in file order and shown separated by commas.
 */
class SarInfo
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
	SarInfo(final RandomAccessFile file)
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
} // class SarInfo
