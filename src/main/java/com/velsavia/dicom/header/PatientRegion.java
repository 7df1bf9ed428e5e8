package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The patient region code of the CT shadow acquisition information, part 3 (Group 0x19).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class PatientRegion extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private PatientRegion(final int code)
	{
		super(code);
	}

	/**
	 * Read a PatientRegion from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the PatientRegion.
	 * @throws IOException for all read IO errors.
	 */
	static PatientRegion read(final RandomAccessFile raf)
			throws IOException
	{
		return new PatientRegion(raf.readInt());
	}
} // class PatientRegion
