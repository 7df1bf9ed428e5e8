package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The rest direction of the image in the patient coordinate system, in the shadow relationship
 * information (Group 0x21) and the shadow patient modify information (Group 0x13): whether the
 * patient lies head first or feet first.
 * <p>
 * It is stored as a 4-byte big-endian integer code. The codes are numbered from 1 in the
 * alphabetical order of the constants, as the codes of Sex (F, M, O) and Laterality (L, NO, R)
 * are; the unset code -19222 reads as UNDEFINED, and any other code is illegal.
 */
enum RestDirection
{
	/**
	 * Feet first.
	 */
	FEET(1, "Feet"),

	/**
	 * Head first.
	 */
	HEAD(2, "Head"),

	/**
	 * Undefined (the unset code).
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
	 * @param description the textual description of the rest direction.
	 */
	private RestDirection(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Read a RestDirection from a RandomAccessFile.
	 *
	 * @param raf input file.
	 * @return the RestDirection.
	 * @throws SiemensFormatException if an illegal code is found.
	 * @throws IOException          for all read IO errors.
	 */
	static RestDirection read(RandomAccessFile raf)
			throws SiemensFormatException, IOException
	{
		return fromCode(raf.readInt());
	}

	/**
	 * Get a RestDirection by code.
	 *
	 * @param code the 4-byte integer.
	 * @return the RestDirection instance.
	 * @throws SiemensFormatException if an illegal code is provided.
	 */
	private static RestDirection fromCode(int code)
			throws SiemensFormatException
	{
		for (RestDirection value : RestDirection.values())
		{
			if (value.code == code)
				return value;
		}
		throw new SiemensFormatException("illegal RestDirection code: " + code);
	}

	/**
	 * Get a textual description of the RestDirection.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}
}
