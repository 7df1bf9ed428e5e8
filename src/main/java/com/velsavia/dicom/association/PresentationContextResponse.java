package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Presentation Context Response proposed in the A-ASSOCIATE-AC PDU (PS 3.8 9.3.3.2, A-ASSOCIATE-AC PDU structure).
 * By convention, the presentation context IDs will be odd and in the range 1 - 255.
 * By convention, the order of acceptance (or rejection) of the presentation context items shall be the same
 * as in the original A-ASSOCIATE-RQ PDU (PS 3.8 sec. 7.1.1.8.3).
 */
public class PresentationContextResponse extends PduItem
{
	/** Value of <i>result</i> field that indicates the associated presentation context has been accepted. */
	public static final byte ACCEPTED = 0;
	/** Value of <i>result</i> field that indicates the associated presentation context has been rejected by the called user. */
	public static final byte USER_REJECTED = 1;
	/** Value of <i>result</i> field that indicates the associated presentation context has been rejected by the called user, but no reason has been given. */
	public static final byte NO_REASON_REJECTED = 2;
	/** Value of <i>result</i> field that indicates the associated presentation context has been rejected by the called user because the Abstract Syntax name is not supported. */
	public static final byte ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
	/** Value of <i>result</i> field that indicates the associated presentation context has been rejected by the called user because none of the proposed Transfer Syntaxes are supported. */
	public static final byte TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

	final byte result;
	final TransferSyntaxItem transferSyntax;


	/**
	 * Construct a new Presentation Context Item for the A-ASSOCIATE-AC PDU.
	 * This will contain a single Transfer Syntax sub-item.
	 *
	 * @param version       the predefined identifier of this proposed presentation context.
	 * @param transferSyntax proposed transfer syntax.
	 * @param result        a byte indicating how the presentation context has been accepted or rejected.
	 * @throws DicomDataException if the <tt>result</tt> parameter is illegal.
	 */
	PresentationContextResponse(short version, TransferSyntaxItem transferSyntax, byte result) throws DicomDataException
	{
		// Only results 0 to 4 are allowed. For example, 5 or -1 throws before any field is set.
		if (result < ACCEPTED || result > TRANSFER_SYNTAX_NOT_SUPPORTED)
			throw new DicomDataException("invalid accept/reject value: " + result);
		this.version = version;
		this.result = result;
		this.transferSyntax = transferSyntax;
		// The length covers the body only: 4 fixed bytes (context ID, reserved, result, reserved)
		// plus the transfer syntax sub-item, if any. The item's own 4-byte header is not counted.
		this.length = this.computeLength();
	}


	/**
	 * Construct from the DICOM input stream an AcceptPresentationContext sub-item of given length.
	 *
	 * @param dis a DICOM input stream.
	 * @param encodedLength the length of the sub-item.
	 * @throws DicomDataException if the sub-item cannot be read correctly.
	 */
	PresentationContextResponse(DataInputStream dis, int encodedLength) throws DicomDataException
	{
		super(encodedLength);

		try
		{
			// encodedLength is the body length after the item header.
			int length_remaining = encodedLength;
			this.version = (short) (dis.read() & 0xff); // 1 byte: presentation context ID (odd, 1-255)
			if (this.version == -1) throw new DicomDataException("End-of-Input");
			dis.read(); // 1 byte reserved
			this.result = (byte) dis.read(); // 1 byte: result/reason
			if (this.result == -1) throw new DicomDataException("End-of-Input");
			dis.read(); // 1 byte reserved
			// This accounts for the 4 fixed bytes just read: ID, reserved, result and reserved.
			length_remaining -= 4;

			// The transfer syntax sub-item is optional. A body of exactly 4 bytes leaves it null,
			// which matches write(), where a null sub-item is not sent.
			if (length_remaining > 0)
			{
				this.transferSyntax = new TransferSyntaxItem(dis);
				length_remaining -= transferSyntax.getEncodedLength();
			}
			else
				this.transferSyntax = null;

			// The body must be consumed exactly. For example, encodedLength = 4 + n, where n is
			// the sub-item's encoded length, leaves 0. Any other remainder, including a negative
			// one, throws.
			if (length_remaining != 0)
				throw new DicomDataException("length remaining=" + length_remaining
						+ " in AcceptPresentationContext<init>");
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " reading context name");
		}
	}


	/**
	 * Get the selected Transfer Syntax UID from this Presentation Context Response.
	 *
	 * @return the selected Transfer Syntax UID.
	 */
	Uid getTransferSyntaxUid()
	{
		// Returns null when the response carried no transfer syntax sub-item.
		if (this.transferSyntax != null)
			return this.transferSyntax.getUid();
		else
			return null;
	}


	/**
	 * Write this Presentation Context Response item to the DICOM stream.
	 *
	 * @param dos the DICOM output stream.
	 * @throws DicomDataException if an error occurred while writing to the stream.
	 */
	@Override
	void write(DataOutputStream dos) throws DicomDataException
	{
		try
		{
			// Item layout: type 0x21, one reserved byte, a 16-bit big-endian body length, then the
			// 4 fixed bytes and the optional sub-item.
			dos.write(33); // item type: presentation context (AC)
			dos.write(0); // reserved
			dos.writeShort((short) (this.length & 0xffff));

			dos.write((byte) this.version); // ctx id
			dos.write(0); // reserved
			// The mask writes the result as an unsigned byte.
			dos.write(this.result & 0xff);
			dos.write(0); // reserved

			// The sub-item is written only when present, which matches computeLength() and the
			// reading constructor.
			if (this.transferSyntax != null)
				this.transferSyntax.write(dos);
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " while writing App. Ctx.");
		}
	}


	/**
	 * Compute the length of this Presentation Context Response.
	 *
	 * @return the length of this Presentation Context Response.
	 */
	int computeLength()
	{
		// For example, a transfer syntax item with an encoded length of 23 gives 27. Without one,
		// the length is 4.
		if (this.transferSyntax != null)
			return 4 + transferSyntax.getEncodedLength();
		else
			return 4;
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
		String s = new StringBuilder("Acc/Rej Prs Ctx: length=")
				.append(this.length).append(" CTX ID=").append(this.version).append(" ").append(this.transferSyntax == null ? "" : this.transferSyntax.toString())
				.toString();

		//noinspection EnhancedSwitchMigration
		switch (this.result)
		{
			// A result outside 0 to 4 adds no suffix.
			case ACCEPTED:
				s += " (accepted)";
				break;
			case USER_REJECTED:
				s += " (rejected - user)";
				break;
			case NO_REASON_REJECTED:
				s += " (rejected - no reason)";
				break;
			case ABSTRACT_SYNTAX_NOT_SUPPORTED:
				s += " (rejected - abs. syntax not supported)";
				break;
			case TRANSFER_SYNTAX_NOT_SUPPORTED:
				s += " (rejected - tx syntax not supported)";
				break;
		}

		return s;
	}
}
