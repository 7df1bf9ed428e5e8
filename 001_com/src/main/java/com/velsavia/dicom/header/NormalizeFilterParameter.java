package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The parameter of the image data normalisation filter in the MR shadow acquisition information,
 * part 2 (Group 0x19).
 * <p>
 * It is stored as four big-endian doubles (32 bytes), read from the current position. It is stored
 * like the parameters of the other filters (FilterParameter). The meaning of each single value is
 * not known to this reader: the values are kept in file order and shown separated by commas.
 */
class NormalizeFilterParameter
{
	/**
	 * The values, in file order.
	 */
	final double[] values = new double[4];

	/**
	 * Constructor: reads the four values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	NormalizeFilterParameter(final RandomAccessFile file)
			throws IOException
	{
		for (int i = 0; i < this.values.length; i++)
			this.values[i] = file.readDouble();
	}

	/**
	 * Returns the values separated by commas, for example "1.0,2.0,3.0,4.0".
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
} // class NormalizeFilterParameter
