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
class PixelQualityCode extends FileValues
{
	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	PixelQualityCode(final RandomAccessFile file)
			throws IOException
	{
		super(file, 3, false);
	}
} // class PixelQualityCode
