package com.velsavia.siemens;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Enumerated list of existing Siemens study types used in the shadow relationship information block.
 */
public enum StudyType
{
	/**
	 * The numbers are the on-disk codes, not ordinals. Constants can be reordered freely, but a
	 * code must never change.
	 */
	CRE(1),

	/**
	 * Measurement study
	 */
	MEA(2),

	/**
	 * Maximum Intensity Projection study
	 */
	MIP(3),

	/**
	 * Multiplanar Reconstruction study
	 */
	MPR(4),

	RAW(5),

	/**
	 * Spectroscopy study
	 */
	SPC(6),

	/**
	 * Dynamic (cine) study
	 */
	DYN(7),

	FLT(8),

	SRV(9),

	/**
	 * Undefined study type (for unknown integer code).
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
	StudyType(final int code)
	{
		this.code = code;
	}

	/**
	 * Reads a Siemens StudyType from a DataInputStream.
	 *
	 * @param dis the DataInputStream to read.
	 * @return the StudyType in the Siemens file.
	 * @throws SiemensFormatException if there was no valid StudyType in the file.
	 * @throws IOException            if there was an IO error reading the DataInputStream.
	 */
	static StudyType read(DataInputStream dis)
			throws SiemensFormatException, IOException
	{
		return fromCode(dis.readInt());
	}

	/**
	 * Reads a Siemens StudyType from a RandomAccessFile.
	 *
	 * @param f the RandomAccessFile to read.
	 * @return the StudyType in the Siemens file.
	 * @throws SiemensFormatException if there was no valid StudyType in the file.
	 * @throws IOException            if there was an IO error reading the File.
	 */
	public static StudyType read(RandomAccessFile f)
			throws SiemensFormatException, IOException
	{
		// Consumes one big-endian int from the current position.
		return fromCode(f.readInt());
	}

	/**
	 * Gets the StudyType corresponding to the given integer code.
	 *
	 * @param code the integer code used in the Siemens file.
	 * @return the StudyType corresponding to the given integer code.
	 * @throws SiemensFormatException if there was no such code defined.
	 */
	private static StudyType fromCode(int code)
			throws SiemensFormatException
	{
		// Linear search over all constants. The unset code gives UNDEFINED, and any other unknown
		// code throws, aborting the image read.
		for (StudyType t : values())
		{
			if (t.code == code)
				return t;
		}

		throw new SiemensFormatException("illegal StudyType code: " + code);

	}

	/**
	 * Writes this StudyType to a DataOutputStream.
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
