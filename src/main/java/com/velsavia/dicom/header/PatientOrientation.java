package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A patient orientation set of the shadow relationship information (Group 0x21).
 * <p>
 * It is stored as three big-endian ints (12 bytes), read from the current position. The two sets
 * are followed by the study name and the study type; with 12 bytes each, the magnification factor
 * that follows the study type starts on an 8-byte boundary (offset 3936). The meaning of each
 * single value is not known to this reader: the values are kept in file order and shown separated
 * by commas.
 */
class PatientOrientation extends FileValues
{
	/**
	 * Constructor: reads the three values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	PatientOrientation(final RandomAccessFile file)
			throws IOException
	{
		super(file, 3, false);
	}
} // class PatientOrientation
