package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The pixel quality code of the shadow image presentation information (Group 0x29).
 * <p>
 * It is stored as three big-endian ints (12 bytes), read from the current position. It directly
 * follows the window style code (an int at 5248). The meaning of each single value is not known to
 * this reader: the values are kept in file order and shown separated by commas.
 */
class PixelQualityCode
{
	/**
	 * The values, in file order.
	 */
	final int[] values = new int[3];

	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	PixelQualityCode(final RandomAccessFile file)
			throws IOException
	{
		for (int i = 0; i < this.values.length; i++)
			this.values[i] = file.readInt();
	}

	/**
	 * Returns the values separated by commas, for example "1,2,3".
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
} // class PixelQualityCode
