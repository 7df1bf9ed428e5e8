package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The contrast (agent) code of the acquisition information (Group 0x18).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class Contrast extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private Contrast(final int code)
	{
		super(code);
	}

	/**
	 * Read a Contrast from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the Contrast.
	 * @throws IOException for all read IO errors.
	 */
	static Contrast read(final RandomAccessFile raf)
			throws IOException
	{
		return new Contrast(raf.readInt());
	}
} // class Contrast
