package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The measurement mode of the shadow acquisition information, part 1 (Group 0x19).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It directly
 * follows the net frequency (an int at 1920), so it holds no double (a double would need 8-byte
 * alignment there). The meaning of each single value is not known to this reader: the values are
 * kept in file order and shown separated by commas.
 */
class MeasurementMode extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	MeasurementMode(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class MeasurementMode
