package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A field of a header stored as a number of big-endian ints or doubles, read from the current
 * position. The meaning of each single value is not known to this reader: the values are kept in
 * file order and shown separated by commas.
 */
class FileValues
{
	/**
	 * The values, in file order: each an Integer or a Double, as stored.
	 */
	final Number[] values;

	/**
	 * Constructor: reads the values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @param count the number of values.
	 * @param doubles true if the values are stored as doubles, false if as ints.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	FileValues(final RandomAccessFile file, final int count, final boolean doubles)
			throws IOException
	{
		this.values = new Number[count];
		for (int i = 0; i < this.values.length; i++)
		{
			if (doubles)
				this.values[i] = file.readDouble();
			else
				this.values[i] = file.readInt();
		}
	}

	/**
	 * Returns the values separated by commas, for example "1,2" for ints or "1.0,2.0,3.0" for
	 * doubles.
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
} // class FileValues
