package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Abstract Syntax Sub-Item (PS 3.8 9.3.2.1).
 * This item is specific to the DICOM Upper Layer Protocol.
 */
public class AbstractSyntax extends SyntaxItem
{
	/**
	 * Both roles are fixed at construction. They take no part in equals() or hashCode().
	 */
	final boolean scuRole, scpRole; // role negotiation


	/**
	 * Construct a new Abstract Syntax Sub-Item from an UID.
	 *
	 * @param uid     a valid Abstract Syntax UID.
	 * @param scuRole the SCU Role (role negotiation item)
	 * @param scpRole the SCP Role (role negotiation item)
	 */
	AbstractSyntax(Uid uid, boolean scuRole, boolean scpRole)
	{
		// The UID is kept in string form, and equality, hashing and write() all use that string.
		super(uid.toString());
		this.scuRole = scuRole;
		this.scpRole = scpRole;
	}


	/**
	 * Construct a new Abstract Syntax Item from the DICOM input stream.
	 *
	 * @param dis     a DICOM input stream.
	 * @param asscn   the association encapsulating the DICOM stream.
	 * @throws DicomDataException if a valid Sub-Item cannot be read.
	 */
	AbstractSyntax(DataInputStream dis, Association asscn) throws DicomDataException
	{
		super(dis);
		this.scuRole = asscn.isAbstractSyntaxAccepted(this.uid);
		this.scpRole = asscn.isTransferSyntaxAccepted(this.uid);
	}


	/**
	 * Write this Abstract Syntax Sub-Item to the given DICOM output stream.
	 *
	 * @param dos the DICOM output stream.
	 */
	@Override
	void write(DataOutputStream dos) throws DicomDataException
	{
		try
		{
			// Sub-item layout: item type 0x30, one reserved byte, a 16-bit big-endian length from
			// DataOutputStream, then the UID bytes.
			dos.write(48); // item type: abstract syntax
			dos.write(0); // reserved
			// Only the low 16 bits of the length are written, so a length above 65535 would wrap.
			dos.writeShort((short) (this.nameLength & 0xffff));
			dos.write(this.uid.toString().getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " writing Abstract Stx.");
		}
	}


	/**
	 * Get the SCU role that is embedded within this presentation context item (role negotiation item).
	 *
	 * @return the boolean SCU Role.
	 */
	public boolean getScuRole()
	{
		return this.scuRole;
	}


	/**
	 * Get the SCP role that is embedded within this presentation context item (role negotiation item).
	 *
	 * @return the boolean SCP Role.
	 */
	public boolean getScpRole()
	{
		return this.scpRole;
	}


	/**
	 * Returns true if the string UID of the given object is the same as the string UID of this object.
	 * @param obj the object to compare this object with.
	 * @return true if the string UID of the given object is the same as the string UID of this object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Only the UID is compared, so two items with the same UID but different roles are equal.
		if (obj instanceof AbstractSyntax other)
		{
			return this.uid.equals(other.uid);
		}
		else return false;
	}


	/**
	 * Return a hash code for this object, which is computed from its UID string.
	 *
	 * @return a hash code for this object.
	 */
	@Override
	public int hashCode()
	{
		// This sums the UID characters; for example, "1.2" gives 49 + 46 + 50 = 145. Because the
		// sum ignores order, "2.1" hashes the same, and equals() tells them apart.
		int hashCode = 0;
		String name = this.uid.toString();
		for (int i = 0; i < name.length(); i++)
			hashCode += name.charAt(i);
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
		StringBuilder s = new StringBuilder("Abs Stx: length=");
		s.append(this.nameLength);
		s.append(" name=");
		s.append(this.uid.toString());
		return s.toString();
	}
}
