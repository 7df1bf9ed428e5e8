package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An Application Context Item in the A-ASSOCIATE-RQ/ AC/ RJ PDU (PS 3.8 9.3.2.1).
 * This item encodes the application context (Application Context Name).
 */
public class ApplicationContext extends PduItem
{
	/**
	 * This is a shared instance for the standard application context name. The Uid constructor is
	 * private, so this is the only instance built from a Uid.
	 */
	static final ApplicationContext DEFAULT_CONTEXT =
			new ApplicationContext(Uid.applicationContextName);

	final String uidString;
	final String description;

	/**
	 * Construct a new Application Context PDU Item from a UID.
	 *
	 * @param uidString Application Context UID.
	 */
	private ApplicationContext(Uid uidString)
	{
		this.uidString = uidString.toString();
		this.description = uidString.getDescription();
		// The length is the character count of the UID string, the same count that write() puts in
		// the length field.
		this.length = this.uidString.length();
	}


	/**
	 * Construct an Application Context item for the A-ASSOCIATE-RQ/ AC PDUs.
	 *
	 * @param dis a DICOM input stream.
	 * @param encodedLength the length of the item.
	 * @throws DicomDataException if an error occurred while decoding the PDU,
	 *                            or if the Application Context Name is invalid.
	 */
	ApplicationContext(DataInputStream dis, int encodedLength) throws DicomDataException
	{
		super(encodedLength);

		// read UID
		try
		{
			// Exactly encodedLength bytes are read. readFully() blocks until they arrive and
			// throws EOFException, an IOException, if the stream ends first.
			byte[] buf2 = new byte[encodedLength];
			dis.readFully(buf2);
			// The bytes are decoded with the platform default charset.
			this.uidString = new String(buf2);

			// check UID
			this.description = Uid.getInstance(this.uidString, true).getDescription();
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " reading context name");
		}
	}


	/**
	 * Write this UID to the DICOM stream.
	 *
	 * @param dos the DICOM output stream to write this UID to.
	 * @throws DicomDataException if an error occurred.
	 */
	@Override
	void write(DataOutputStream dos) throws DicomDataException
	{
		try
		{
			// Item layout: type 0x10, one reserved byte, a 16-bit big-endian length, then the UID
			// bytes.
			dos.write(16); // item type: application context
			dos.write(0);
			dos.writeShort((short) (this.uidString.length() & 0xffff));
			dos.write(this.uidString.getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " while writing App. Ctx.");
		}
	}


	/**
	 * Returns true if this object equals the given object.
	 *
	 * @param obj the object to compare this object with.
	 * @return true if this object equals the given object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ApplicationContext other)
		{
			// Only the UID strings are compared; the description is ignored.
			return this.uidString.equals(other.uidString);
		}
		else return false;
	}


	/**
	 * Return a hash code for this object, which is computed using its string UID.
	 *
	 * @return a hash code for this object.
	 */
	@Override
	public int hashCode()
	{
		// This sums the UID characters, so it agrees with equals(), which uses the same string.
		// For example, "1.2" gives 49 + 46 + 50 = 145.
		int hashCode = 0;
		for (int i = 0; i < this.uidString.length(); i++)
			hashCode += this.uidString.charAt(i);
		return hashCode;
	}


	/**
	 * Returns a simple string representing this object.
	 *
	 * @return A simple string representing this object.
	 */
	@Override
	public String toString()
	{
		//noinspection StringBufferReplaceableByString
		return new StringBuilder("App Ctx: length=").append(this.length).append(" name=").append(
				this.uidString).append(" (").append(this.description).append(")").toString();
	}
}
