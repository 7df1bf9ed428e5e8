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
class SarInfo extends FileValues
{
	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	SarInfo(final RandomAccessFile file)
			throws IOException
	{
		super(file, 3, true);
	}
} // class SarInfo
