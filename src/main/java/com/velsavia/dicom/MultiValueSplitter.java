package com.velsavia.dicom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits the bytes of a string-like DICOM value into its separate values, which are separated by
 * the value delimiter, a backslash ("\").
 *
 */
class MultiValueSplitter
{
	/**
	 * The DICOM value delimiter.
	 */
	private static final byte DELIMITER = (byte)'\\';

	/**
	 * The separate values, as byte arrays.
	 */
	private final List<byte[]> values = new ArrayList<>();

	/**
	 * The index of the next value to be returned by {@link #getValues()}.
	 */
	private int next = 0;

	/**
	 * Splits the bytes of a value.
	 *
	 * @param bytes        the bytes of all the values.
	 * @param manufacturer the manufacturer of the data.
	 */
	MultiValueSplitter(final byte[] bytes, final Manufacturer manufacturer)
	{
		int start = 0;
		for (int i = 0; i <= bytes.length; i++)
		{
			if (i == bytes.length || bytes[i] == DELIMITER)
			{
				this.values.add(Arrays.copyOfRange(bytes, start, i));
				start = i + 1;
			}
		}
	}

	/**
	 * Gets the number of values.
	 *
	 * @return the number of values.
	 */
	int count()
	{
		return this.values.size();
	}

	/**
	 * Gets the next value: the first call gives the first value, the next call the second, and so
	 * on.
	 *
	 * @return the bytes of the next value, or an empty array when there are no more values.
	 */
	byte[] getValues()
	{
		if (this.next < this.values.size())
			return this.values.get(this.next++);
		return new byte[0];
	}
} // class MultiValueSplitter
