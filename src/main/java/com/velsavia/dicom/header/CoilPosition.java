package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The coil position of the MR shadow acquisition information, part 2 (Group 0x19).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It starts 4 bytes
 * past an 8-byte boundary and is followed by 4 skipped bytes and a double, so it takes 8 bytes and
 * holds no double. The meaning of each single value is not known to this reader: the values are
 * kept in file order and shown separated by commas.
 */
class CoilPosition extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	CoilPosition(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class CoilPosition
