package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The position the patient lies in (prone, supine, or on the left or right side), in the acquisition
 * information (Group 0x18) and the shadow patient modify information (Group 0x13). With the
 * RestDirection it gives the DICOM patient position (SiemensImage.getPatientPosition).
 * <p>
 * It is stored as a 4-byte big-endian integer code. The codes are numbered from 1 in the
 * alphabetical order of the constants, as the codes of Sex (F, M, O) and Laterality (L, NO, R)
 * are; the unset code -19222 reads as UNDEFINED, and any other code is illegal.
 */
enum PatientPosture
{
	/**
	 * Lying on the left side (decubitus left).
	 */
	LEFT(1, "Left"),

	/**
	 * Prone.
	 */
	PRONE(2, "Prone"),

	/**
	 * Lying on the right side (decubitus right).
	 */
	RIGHT(3, "Right"),

	/**
	 * Supine.
	 */
	SUPINE(4, "Supine"),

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
	 * @param description the textual description of the patient posture.
	 */
	private PatientPosture(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	/**
	 * Read a PatientPosture from a RandomAccessFile.
	 *
	 * @param raf input file.
	 * @return the PatientPosture.
	 * @throws SiemensFormatException if an illegal code is found.
	 * @throws IOException          for all read IO errors.
	 */
	static PatientPosture read(RandomAccessFile raf)
			throws SiemensFormatException, IOException
	{
		return fromCode(raf.readInt());
	}

	/**
	 * Get a PatientPosture by code.
	 *
	 * @param code the 4-byte integer.
	 * @return the PatientPosture instance.
	 * @throws SiemensFormatException if an illegal code is provided.
	 */
	private static PatientPosture fromCode(int code)
			throws SiemensFormatException
	{
		for (PatientPosture value : PatientPosture.values())
		{
			if (value.code == code)
				return value;
		}
		throw new SiemensFormatException("illegal PatientPosture code: " + code);
	}

	/**
	 * Get a textual description of the PatientPosture.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		return this.description;
	}
}
