package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The "A-RELEASE-RQ" PDU.
 * This class is used to send an A_RELEASE_RQ PDU to, and receive one from, another DICOM application.
 */
class ReleaseRqPdu extends Pdu
{
	/**
	 * Construct a default A-RELEASE-RQ PDU.
	 */
	ReleaseRqPdu()
	{
		this.pduType = PduType.A_RELEASE_RQ;
		// The body is only the 4 reserved bytes that write() sends, so the length does not include
		// the PDU header.
		this.length = 4;
	}


	/**
	 * Construct an A-RELEASE-RQ PDU from the DICOM input stream.
	 *
	 * @param association specifies the association encapsulating the input DICOM stream.
	 * @param length      the length of the A-RELEASE-RQ PDU that is waiting on the input stream.
	 * @throws DicomDataException if an invalid PDU is found.
	 */
	ReleaseRqPdu(Association association, int length) throws DicomDataException
	{
		this.pduType = PduType.A_RELEASE_RQ;
		// The header has already been consumed, and `length` is the body length. A wrong length
		// throws before anything is read.
		if (length != 4)
			throw new DicomDataException("malformed A-RELEASE-RQ PDU" + ": length not 4 bytes");
		try
		{ // remaining 4 bytes are reserved
			byte[] buf = new byte[4];
			// The reserved bytes are discarded so that the next PDU is read from the right
			// position.
			association.input.readFully(buf);
		}
		catch (IOException e)
		{
			throw new DicomDataException("End-of-input reading A-RELEASE-RQ PDU");
		}
		if (DicomDebug.servicesDebug)
			DicomDebug.printDebug("DUL", "read PDU: " + this.toString());
	}


	/**
	 * Handle the A-RELEASE-RQ PDU.
	 *
	 * @param association The association to handle of the received PDU against.
	 * @throws DicomDataException if an exception occurred.
	 */
	@Override
	void handle(Association association) throws DicomDataException
	{
		if (association.getState() == AssociationState.STATE6)
		{
			// The state must be 8 before the reply is written. ReleaseRpPdu.write() rejects any
			// other state and then moves the association to state 13.
			association.setState(AssociationState.STATE8);
			ReleaseRpPdu releaseRPPDU = new ReleaseRpPdu();
			releaseRPPDU.write(association); // answer with an A-RELEASE-RP PDU
		}
		else if (association.getState() == AssociationState.STATE7)
		{
			// State 7 is only set after this side wrote its own A-RELEASE-RQ, so both sides are
			// releasing at once. The requestor goes to state 9 and the other side to state 10,
			// which ReleaseRpPdu.handle() accepts.
			if (association.isRequestor())
				association.setState(AssociationState.STATE9);
			else
				association.setState(AssociationState.STATE10);
		}
		else
			throw new DicomDataException("unexpected state when receiving A-RELEASE-RQ PDU " + association.getState());
	}


	/**
	 * Write the A-RELEASE-RQ PDU to the output stream of the current association.
	 *
	 * @param association the association whose output stream the A-RELEASE-RQ PDU is to be written to.
	 * @throws DicomDataException if an exception occurred.
	 */
	@Override
	public void write(Association association) throws DicomDataException
	{
		// The state is checked before anything is written, so a rejected call leaves the stream
		// untouched.
		if (association.getState() != AssociationState.STATE6)
			throw new DicomDataException("unexpected state on receipt of A-RELEASE Request primitive: "
					+ association.getState());
		try
		{
			DataOutputStream dos = association.output;
			super.writeHeader(dos);
			dos.write(0);
			dos.write(0);
			dos.write(0);
			dos.write(0); // 4 bytes reserved
			if (DicomDebug.servicesDebug)
				DicomDebug.printDebug("DUL", "wrote " + this.toString());
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " writing A-RELEASE-RQ PDU");
		}
		// This runs only after a complete write. State 7 is one of the two states in which
		// ReleaseRpPdu.handle() accepts the reply.
		association.setState(AssociationState.STATE7);
	}


	/**
	 * Returns a simple string representing this object.
	 *
	 * @return A simple string representing this object.
	 */
	@Override
	public String toString()
	{
		return this.pduType.toString();
	}

}
