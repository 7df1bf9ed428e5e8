package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A coded value of the Siemens shadow header, stored as a 4-byte big-endian integer, such as the
 * archive code and the exposure code of the shadow image presentation information.
 * <p>
 * The names behind these codes are not known to this reader, so the code is kept as it is read
 * and shown as its number. Every code is accepted; the unset code -19222 (the code that Sex and
 * Laterality read as UNDEFINED) is shown as "Undefined". The other coded fields whose names are
 * not known extend this class.
 */
class ShadowCode
{
	/**
	 * The code of a field that was not filled in.
	 */
	static final int UNSET_CODE = -19222;

	/**
	 * The 4-byte integer code stored in the file.
	 */
	final int code;

	/**
	 * Constructor.
	 *
	 * @param code the 4-byte integer code stored in the file.
	 */
	ShadowCode(final int code)
	{
		this.code = code;
	}

	/**
	 * Read a ShadowCode from a RandomAccessFile: one big-endian int at the current position.
	 *
	 * @param raf input file.
	 * @return the ShadowCode.
	 * @throws IOException for all read IO errors.
	 */
	static ShadowCode read(final RandomAccessFile raf)
			throws IOException
	{
		return new ShadowCode(raf.readInt());
	}

	/**
	 * Get the code as text.
	 *
	 * @return the code as a decimal number, or "Undefined" for the unset code.
	 */
	@Override
	public String toString()
	{
		if (this.code == UNSET_CODE)
			return "Undefined";
		return Integer.toString(this.code);
	}
} // class ShadowCode
