package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The rotation direction code of the acquisition information (Group 0x18).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class RotationDirection extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private RotationDirection(final int code)
	{
		super(code);
	}

	/**
	 * Read a RotationDirection from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the RotationDirection.
	 * @throws IOException for all read IO errors.
	 */
	static RotationDirection read(final RandomAccessFile raf)
			throws IOException
	{
		return new RotationDirection(raf.readInt());
	}
} // class RotationDirection
