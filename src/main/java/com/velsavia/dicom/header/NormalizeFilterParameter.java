package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The parameter of the image data normalisation filter in the MR shadow acquisition information,
 * part 2 (Group 0x19).
 * <p>
 * It is stored as four big-endian doubles (32 bytes), read from the current position. It is stored
 * like the parameters of the other filters (FilterParameter). The meaning of each single value is
 * not known to this reader: the values are kept in file order and shown separated by commas.
 */
class NormalizeFilterParameter extends FileValues
{
	/**
	 * Constructor: reads the four values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	NormalizeFilterParameter(final RandomAccessFile file)
			throws IOException
	{
		super(file, 4, true);
	}
} // class NormalizeFilterParameter
