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
class GradientDelayTime extends FileValues
{
	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	GradientDelayTime(final RandomAccessFile file)
			throws IOException
	{
		super(file, 3, true);
	}
} // class GradientDelayTime
