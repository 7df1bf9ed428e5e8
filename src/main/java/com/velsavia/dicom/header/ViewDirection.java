package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The view direction code of the shadow relationship information (Group 0x21) and of the shadow
 * patient modify information (Group 0x13).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as its
 * number; UNDEFINED holds the unset code -19222 and is shown as "Undefined".
 */
class ViewDirection extends ShadowCode
{
	/**
	 * The view direction of a field that was not filled in.
	 */
	static final ViewDirection UNDEFINED = new ViewDirection(UNSET_CODE);

	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private ViewDirection(final int code)
	{
		super(code);
	}

	/**
	 * Read a ViewDirection from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the ViewDirection; UNDEFINED for the unset code.
	 * @throws IOException for all read IO errors.
	 */
	static ViewDirection read(final RandomAccessFile raf)
			throws IOException
	{
		final int code = raf.readInt();
		if (code == UNSET_CODE)
			return UNDEFINED;
		return new ViewDirection(code);
	}
} // class ViewDirection
