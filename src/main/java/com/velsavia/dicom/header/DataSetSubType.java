package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The data set sub-type of the identification information (Group 0x8).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It follows the
 * image time at offset 84 and is followed by the modality code; two ints put the modality at 92
 * and the manufacturer string at 96. The meaning of each single value is not known to this reader:
 * the values are kept in file order and shown separated by commas.
 */
class DataSetSubType extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	DataSetSubType(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class DataSetSubType
