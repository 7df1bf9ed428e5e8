package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The calculation sub-mode code of the MR shadow acquisition information, part 3 (Group 0x19).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class CalculationSubMode extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private CalculationSubMode(final int code)
	{
		super(code);
	}

	/**
	 * Read a CalculationSubMode from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the CalculationSubMode.
	 * @throws IOException for all read IO errors.
	 */
	static CalculationSubMode read(final RandomAccessFile raf)
			throws IOException
	{
		return new CalculationSubMode(raf.readInt());
	}
} // class CalculationSubMode
