package com.velsavia.license;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The License PDU Types.
 *
 */
enum PduType
{
	/**
	 * Client request for a licence.
	 */
	REQUEST         (0x01, "LIC-REQUEST"),

	/**
	 * Server has granted a licence, or server has refreshed a licence.
	 */
	ALLOW           (0x02, "LIC-ALLOW"),

	/**
	 * Server has rejected a licence request or a refresh.
	 */
	REJECT          (0x03, "LIC-REJECT"),

	/**
	 * Client is removing a licence from the server.
	 */
	RELEASE         (0x04, "LIC-RELEASE"),

	/**
	 * Client is requesting a refresh of a licence, prior to it expiring.
	 */
	REFRESH         (0x05, "LIC-REFRESH"),

	/**
	 * Server is acknowledging a refresh.
	 */
	REFRESH_ACK     (0x06, "LIC-REFRESH-ACK"),

	/**
	 * Client is asking for information about the server.
	 */
	PING_REQ        (0x0A, "PING-REQUEST"),

	/**
	 * Server has responded to a client's request for information.
	 */
	PING_RSP        (0x0B, "PING-RESPONSE");

	/**
	 * The License PDU Type.
	 */
	private final byte code;

	/**
	 * A String representation of the enumeration type.
	 */
	private final String label;

	/**
	 * Private Constructor.
	 */
	private PduType(final int code,
					final String desc)
	{
		this.code = (byte)code;
		this.label = desc;
	}

	/**
	 * Returns a PduType object from a code.
	 *
	 * @param code                   the code to look up.
	 *
	 * @throws java.io.IOException   if the code is unrecognised.
	 */
	static PduType fromCode(byte code)
		throws java.io.IOException
	{
		for (PduType type: PduType.values())
			if (code == type.code)
				return type;

		throw new java.io.IOException("invalid PDU Type: " + code);
	}

	/**
	 * Writes the PDU Type to an OuputStream. One byte is written.
	 *
	 * @param stream					the {@link java.io.OutputStream  OutputStream}
	 *                                            to write to.
	 *
	 * @throws java.io.IOException if an error occurs.
	 */
	void writeTo(OutputStream stream)
		throws java.io.IOException
	{
		try
		{
			stream.write(this.code);
		}
		catch (java.io.IOException e)
		{
			throw new java.io.IOException(e.getMessage() +
				" writing License PDU Type " +
				this.toString());
		}
	} // writeTo()

	/**
	 * Returns a String representation of the object.
	 */
	public String toString()
	{
		return this.label;
	}

} // enum PduType
