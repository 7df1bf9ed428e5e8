package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A patient orientation set of the shadow relationship information (Group 0x21).
 * <p>
 * It is stored as three big-endian ints (12 bytes), read from the current position. The two sets
 * are followed by the study name and the study type; with 12 bytes each, the magnification factor
 * that follows the study type starts on an 8-byte boundary (offset 3936). The meaning of each
 * single value is not known to this reader: the values are kept in file order and shown separated
 * by commas.
 */
class PatientOrientation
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
	PatientOrientation(final RandomAccessFile file)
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
} // class PatientOrientation
