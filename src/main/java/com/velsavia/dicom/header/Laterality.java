package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;


import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Laterality, stored as a 4-byte integer code.
 */
enum Laterality
{
	/**
	 * Laterality is L=Left.
	 */
	L(1, "Left"),

	/**
	 * Laterality is NO=None.
	 */
	NO(2, "None"),

	/**
	 * Laterality is R=Right
	 */
	R(3, "Right"),

	/**
	 * Laterality is undefined.
	 */
	UNDEFINED(-19222, "Undefined");

	/**
	 * This is the 4-byte integer stored in the file. fromCode matches on it, so each constant's
	 * code must stay distinct.
	 */
	private final int code;
	private final String description;

	/**
	 * Constructor is private, so we only get given instances
	 *
	 * @param code        the 4-byte integer code.
	 * @param description the textual description of the laterality.
	 */
	private Laterality(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Read a Laterality from a DataInputStream.
	 *
	 * @param dis input stream.
	 * @return the Laterality.
	 * @throws SiemensFormatException if an illegal code is found.
	 * @throws IOException          for all read IO errors.
	 */
	static Laterality read(DataInputStream dis)
			throws SiemensFormatException, IOException
	{
		// DataInputStream reads the int big-endian.
		return fromCode(dis.readInt());
	}

	/**
	 * Read a Laterality from a RandomAccessFile.
	 *
	 * @param raf input file.
	 * @return the Laterality.
	 * @throws SiemensFormatException if an illegal code is found.
	 * @throws IOException          for all read IO errors.
	 */
	static Laterality read(RandomAccessFile raf)
			throws SiemensFormatException, IOException
	{
		// RandomAccessFile also reads big-endian, so both overloads decode the same bytes to the
		// same constant.
		return fromCode(raf.readInt());
	}

	/**
	 * Get a Laterality by code.
	 *
	 * @param code the 4-byte integer.
	 * @return the Laterality instance.
	 * @throws SiemensFormatException if an illegal code is provided.
	 */
	private static Laterality fromCode(int code)
			throws SiemensFormatException
	{
		// A linear scan over the four constants. An unmatched code throws rather than falling back
		// to UNDEFINED.
		for (Laterality value : Laterality.values())
		{
			if (value.code == code)
				return value;
		}
		throw new SiemensFormatException("illegal Laterality code: " + code);
	}

	/**
	 * Write a Laterality instance to a DataOutputStream.
	 *
	 * @param dos the output stream.
	 * @throws IOException for all write IO errors.
	 */
	void write(DataOutputStream dos)
			throws IOException
	{
		// The code is written big-endian, the form both read methods accept, so writing and then
		// reading gives back the same constant.
		dos.writeInt(this.code);
	}

	/**
	 * Get the corresponding dicom Laterality.
	 *
	 * @return the dicom Laterality.
	 */
	com.velsavia.dicom.Laterality toDicomLaterality()
	{
		// NO and UNDEFINED both map to BOTH, so this mapping cannot be reversed.
		switch (this)
		{
			case R:
				return com.velsavia.dicom.Laterality.RIGHT;
			case L:
				return com.velsavia.dicom.Laterality.LEFT;
			default:
				return com.velsavia.dicom.Laterality.BOTH;
		}
	}

	/**
	 * Get a textual description of the Laterality.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}
}
