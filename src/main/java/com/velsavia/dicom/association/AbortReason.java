package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Enumeration of the various reasons with one Association Abort.
 * The reason for aborting the connection is encoded within the source and reason/diag. fields of the
 * PDU. The Source field distinguishes between the two sources of the Association Abort: the UL
 * service-user (initiated by sending an A-ABORT Request primitive) or the UL service provider (usually issued because an
 * unrecognised or invalid PDU has been received).
 * <p>
 * The <em>Source</em> field of the Abort PDU uses the following encoding:
 * 0 = UL service-user (initiated by sending an A-ABORT Request primitive)
 * 1 = UL service-provider (usually issued because an unrecognised or invalid PDU has been received)
 * The <em>Reason/Diag</em>. field uses the following encoding:
 * 	   0 = reason not specified
 * 	   1 = unrecognised PDU
 * 	   2 = unexpected PDU
 * 	   3 = reserved
 * 	   4 = unrecognised PDU parameter
 * 	   5 = unexpected PDU parameter
 * 	   6 = invalid PDU parameter value
 */
public enum AbortReason
{
	/** Reason was not specified */
	NOT_SPECIFIED((byte)0, "Not specified"),
	/** reason was an unrecognised PDU */
	UNRECOGNISED_PDU((byte)1, "Unrecognised PDU"),
	/** reason was due to an unexpected PDU */
	UNEXPECTED_PDU((byte)2, "Unexpected PDU"),
	/** reason was an unrecognised PDU parameter */
	UNRECOGNISED_PDU_PARAMETER((byte)4, "Unrecognised PDU parameter"),
	/** reason was due to an unexpected PDU parameters */
	UNEXPECTED_PDU_PARAMETER((byte)5, "Unexpected PDU parameter"),
	/** reason was due to an invalid PDU parameter */
	INVALID_PDU_PARAMETER((byte)6, "Invalid PDU parameter"),
	/** the reason value is not a legal one */
	ILLEGAL_REASON((byte)0xff, "Illegal reason");

	private final String description;
	/**
	 * This is the byte sent on the wire. The description is used only by toString().
	 */
	private final byte code;

	/**
	 * Constructor of each element.
	 * @param byteValue the value that identifies this element in a DICOM stream.
	 * @param description a description of the element.
	 */
	AbortReason(final byte byteValue, final String description)
	{
		this.code = byteValue;
		this.description = description;
	}

	/**
	 * Read the element type from the given DICOM stream.
	 *
	 * @param dis the DICOM stream to read from.
	 * @return the type read from the stream, or ILLEGAL_REASON if the value read is not defined.
	 * @throws DicomDataException if an error occurred while reading from the stream.
	 */
	public static AbortReason read(final InputStream dis) throws DicomDataException
	{
		// This reads one byte. Codes without a constant, such as the reserved 3, give
		// ILLEGAL_REASON rather than an exception. For example, byte 4 gives
		// UNRECOGNISED_PDU_PARAMETER and byte 3 gives ILLEGAL_REASON.
		byte value;
		try
		{
			int read = dis.read();
			if (read == -1) throw new DicomDataException("End-of-Input");
			value = (byte) read;
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " while reading Abort Reason");
		}

		// This is a linear scan of values(), comparing signed bytes in the same form as the (byte)
		// casts in the constants.
		for (final AbortReason code: AbortReason.values())
		{
			if (code.code == value) return code;
		}

		return ILLEGAL_REASON;
	}


	/**
	 * Write this reason to the given output stream.
	 *
	 * @param destination the output stream to write to.
	 * @throws DicomDataException if an error occurred while writing to the output stream.
	 */
	public void write(final OutputStream destination) throws DicomDataException
	{
		try
		{
			// OutputStream.write(int) sends only the low 8 bits of the code.
			destination.write(this.code);
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " writing AbortReason");
		}
	}


	/**
	 * Returns a simple string representing this object.
	 *
	 * @return A simple string representing this object.
	 */
	@Override
	public String toString()
	{
		// This returns the description, not the constant name, so use name() where the enum
		// identifier is needed.
		return this.description;
	}

}
