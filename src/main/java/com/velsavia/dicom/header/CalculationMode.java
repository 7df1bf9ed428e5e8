package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The calculation mode of the shadow acquisition information, part 1 (Group 0x19).
 * <p>
 * It is stored as two big-endian ints (8 bytes), read from the current position. It is stored like
 * the measurement mode that comes before it (MeasurementMode). The meaning of each single value is
 * not known to this reader: the values are kept in file order and shown separated by commas.
 */
class CalculationMode extends FileValues
{
	/**
	 * Constructor: reads the two values from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	CalculationMode(final RandomAccessFile file)
			throws IOException
	{
		super(file, 2, false);
	}
} // class CalculationMode
