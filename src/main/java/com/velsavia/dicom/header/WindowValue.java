package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A window value (the window centre or the window width) of the image presentation information
 * (Group 0x28).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. A Siemens image
 * holds two display windows, so the value is stored for each, as two ints (like the integer
 * rescale intercept and slope that follow). The meaning of each single value is not known to this
 * reader: the values are kept in file order and shown separated by commas.
 */
class WindowValue extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	WindowValue(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class WindowValue
