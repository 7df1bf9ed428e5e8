package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The image geometry type code of the relationship information (Group 0x20).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The names behind the codes are not known to
 * this reader, so, as for every {@link ShadowCode}, the code is kept as it is read and shown as
 * its number, and the unset code -19222 is shown as "Undefined".
 */
class ImageGeometryType extends ShadowCode
{
	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	private ImageGeometryType(final int code)
	{
		super(code);
	}

	/**
	 * Read a ImageGeometryType from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the ImageGeometryType.
	 * @throws IOException for all read IO errors.
	 */
	static ImageGeometryType read(final RandomAccessFile raf)
			throws IOException
	{
		return new ImageGeometryType(raf.readInt());
	}
} // class ImageGeometryType
