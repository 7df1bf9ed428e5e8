package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The patient phase of life code of the CT shadow acquisition information, part 3 (Group 0x19).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class PatientPhaseOfLife extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private PatientPhaseOfLife(final int code)
	{
		super(code);
	}

	/**
	 * Read a PatientPhaseOfLife from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the PatientPhaseOfLife.
	 * @throws IOException for all read IO errors.
	 */
	static PatientPhaseOfLife read(final RandomAccessFile raf)
			throws IOException
	{
		return new PatientPhaseOfLife(raf.readInt());
	}
} // class PatientPhaseOfLife
