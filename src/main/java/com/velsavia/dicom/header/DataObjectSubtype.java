package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The data object sub-type of the shadow identifying information (Group 0x9).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It is the first
 * field of the group, at offset 384, and is stored like the data set sub-type of the
 * identification information (DataSetSubType). The meaning of each single value is not known to
 * this reader: the values are kept in file order and shown separated by commas.
 */
class DataObjectSubtype extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	DataObjectSubtype(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class DataObjectSubtype
