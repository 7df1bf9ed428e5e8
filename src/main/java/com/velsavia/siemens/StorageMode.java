package com.velsavia.siemens;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Enumerated list of existing Siemens StorageMode values.
 */
public enum StorageMode
{
	/**
	 * The numbers are the on-disk codes, not ordinals. Constants can be reordered freely, but a
	 * code must never change.
	 */
	B3C3(7),

	/**
	 * Expanded
	 */
	EXPANDED(2),

	/**
	 * MIP_MPR
	 */
	MIP_MPR(5),

	/**
	 * Reduced
	 */
	REDUCED(3),

	/**
	 * SHRINK3
	 */
	SHRINK3(8),

	/**
	 * Standard
	 */
	STANDARD(9),

	/**
	 * Unknown
	 */
	UNKNOWN(6),

	XDR(4),

	/**
	 * Copy_segment
	 */
	COPY_SEGMENT(1001),

	/**
	 * Undefined (for unknown integer code).
	 */
	UNDEFINED(SiemensConstants.UNSET_INT_CODE);

	/**
	 * the integer code used to represent this value in a Siemens file.
	 */
	private final int code;

	/**
	 * Constructor.
	 *
	 * @param code integer code used to represent this value in a Siemens file.
	 */
	StorageMode(final int code)
	{
		// Codes are expected to be unique; fromCode returns the first match.
		this.code = code;
	}

	/**
	 * Reads a Siemens StorageMode from a DataInputStream.
	 *
	 * @param dis the DataInputStream to read.
	 * @return the StorageMode in the Siemens file.
	 * @throws SiemensFormatException if there was no valid StorageMode in the file.
	 * @throws IOException            if there was an IO error reading the DataInputStream.
	 */
	static StorageMode read(DataInputStream dis)
			throws SiemensFormatException, IOException
	{
		return fromCode(dis.readInt());
	}

	/**
	 * Reads a Siemens StorageMode from a RandomAccessFile.
	 *
	 * @param f the RandomAccessFile to read.
	 * @return the StorageMode in the Siemens file.
	 * @throws SiemensFormatException if there was no valid StorageMode in the file.
	 * @throws IOException            if there was an IO error reading the File.
	 */
	public static StorageMode read(RandomAccessFile f)
			throws SiemensFormatException, IOException
	{
		return fromCode(f.readInt());
	}

	/**
	 * Gets the StorageMode corresponding to the given integer code.
	 *
	 * @param code the integer code used in the Siemens file.
	 * @return the StorageMode corresponding to the given integer code.
	 * @throws SiemensFormatException if there was no such code defined.
	 */
	private static StorageMode fromCode(int code)
			throws SiemensFormatException
	{
		// Linear search over all constants. The unset code gives UNDEFINED, and any other unknown
		// code throws, aborting the image read.
		for (StorageMode t : values())
		{
			if (t.code == code)
				return t;
		}

		throw new SiemensFormatException("illegal StorageMode code: " + code);

	}

	/**
	 * Writes this StorageMode to a DataOutputStream.
	 *
	 * @param dos the DataOutputStream to write to.
	 * @throws IOException if there was an I/O error writing the DataOutputStream.
	 */
	void write(DataOutputStream dos)
			throws IOException
	{
		// Mirror of read: one big-endian int holding the code.
		dos.writeInt(this.code);
	}

}
