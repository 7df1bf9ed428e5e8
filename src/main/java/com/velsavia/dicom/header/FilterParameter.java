package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The parameter of a filter (raw data, image data, phase correction) in the MR shadow acquisition
 * information, part 2 (Group 0x19).
 * <p>
 * It is stored as four big-endian doubles (32 bytes), read from the current position. Each
 * parameter starts on an 8-byte boundary (the image data and phase correction parameters after a
 * skipped padding int), and the image rotation angle after the three parameters is a double on an
 * 8-byte boundary as well, so a parameter takes a multiple of 8 bytes. The meaning of each single
 * value is not known to this reader: the values are kept in file order and shown separated by
 * commas.
 */
class FilterParameter extends FileValues
{
	/**
	 * Constructor: reads the four values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	FilterParameter(final RandomAccessFile file)
			throws IOException
	{
		super(file, 4, true);
	}
} // class FilterParameter
