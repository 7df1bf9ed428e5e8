package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The modality of the image, in the identification information (Group 0x8). SiemensImage reads
 * the CT layout for CT and the MR layout for every other modality, and gives the DICOM modality
 * from the text of this code ("CT" or "MR").
 * <p>
 * It is stored as a 4-byte big-endian integer code. The codes are numbered from 1 in the
 * alphabetical order of the constants, as the codes of Sex (F, M, O) and Laterality (L, NO, R)
 * are; the unset code -19222 reads as UNDEFINED, and any other code is illegal.
 */
enum ModalityType
{
	/**
	 * Computed tomography.
	 */
	CT(1, "CT"),

	/**
	 * Magnetic resonance.
	 */
	MR(2, "MR"),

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
	 * @param description the textual description of the modality type.
	 */
	private ModalityType(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Read a ModalityType from a RandomAccessFile.
	 *
	 * @param raf input file.
	 * @return the ModalityType.
	 * @throws SiemensFormatException if an illegal code is found.
	 * @throws IOException          for all read IO errors.
	 */
	static ModalityType read(RandomAccessFile raf)
			throws SiemensFormatException, IOException
	{
		return fromCode(raf.readInt());
	}

	/**
	 * Get a ModalityType by code.
	 *
	 * @param code the 4-byte integer.
	 * @return the ModalityType instance.
	 * @throws SiemensFormatException if an illegal code is provided.
	 */
	private static ModalityType fromCode(int code)
			throws SiemensFormatException
	{
		for (ModalityType value : ModalityType.values())
		{
			if (value.code == code)
				return value;
		}
		throw new SiemensFormatException("illegal ModalityType code: " + code);
	}

	/**
	 * Get a textual description of the ModalityType.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}
}
