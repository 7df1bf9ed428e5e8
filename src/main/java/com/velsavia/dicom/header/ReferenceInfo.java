package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The reference information of the relationship information (Group 0x20).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It is the last
 * field read from the group, after the number of acquisitions in the series. The meaning of each
 * single value is not known to this reader: the values are kept in file order and shown separated
 * by commas.
 */
class ReferenceInfo extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	ReferenceInfo(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class ReferenceInfo
