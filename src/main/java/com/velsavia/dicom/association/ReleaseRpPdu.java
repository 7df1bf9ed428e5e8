package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The "A-RELEASE-RP" PDU.
 * This class is used to send an A_RELEASE_RP PDU to, and receive one from, another DICOM application.
 */
class ReleaseRpPdu extends Pdu
{
	/**
	 * Construct a default A-RELEASE-RP PDU.
	 */
	ReleaseRpPdu()
	{
		// The body of this PDU is only the 4 reserved bytes that write() sends, so the length does
		// not include the PDU header.
		this.pduType = PduType.A_RELEASE_RP;
		this.length = 4;
	}


	/**
	 * Construct an A-RELEASE-RP PDU from the DICOM input stream.
	 *
	 * @param association specifies the association encapsulating the input DICOM stream.
	 * @param length      the length of the A-RELEASE-RP PDU that is waiting on the input stream.
	 * @throws DicomDataException if an invalid PDU is found.
	 */
	ReleaseRpPdu(Association association, int length) throws DicomDataException
	{
		this.pduType = PduType.A_RELEASE_RP;
		// The caller has already consumed the header, and `length` is the body length. Any value
		// other than 4 is rejected before the stream is read, so the stream is not advanced.
		if (length != 4)
			throw new DicomDataException("malformed A-RELEASE-RP PDU" + ": length not 4 bytes");
		try
		{ // remaining 4 bytes are reserved
			byte[] buf = new byte[4];
			// The reserved bytes are read and discarded so that the next PDU starts at the right
			// position.
			association.input.readFully(buf);
		}
		catch (IOException e)
		{
			throw new DicomDataException("End-of-input reading A-RELEASE-RP PDU");
		}
		if (DicomDebug.servicesDebug)
			DicomDebug.printDebug("DUL", "read PDU: " + this.toString());
	}


	/**
	 * Handle the A-RELEASE-RP PDU.
	 *
	 * @param association the association to handle of the received PDU against.
	 * @throws DicomDataException if an exception occurred.
	 */
	@Override
	void handle(Association association) throws DicomDataException
	{
		// A reply is accepted only while one is awaited: in state 7, after this side sent its
		// A-RELEASE-RQ, or in state 10, after both sides sent requests.
		if ((association.getState() == AssociationState.STATE7)
				|| // requestor
				(association.getState() == AssociationState.STATE10))
		{ // non-requestor
			if (association.getState() == AssociationState.STATE7)
				association.setState(AssociationState.STATE13);
			else // state 10
				association.setState(AssociationState.STATE12);
		}
		else
			throw new DicomDataException("unexpected state when receiving A-RELEASE-RP PDU " + association.getState());
	}


	/**
	 * Write the A-RELEASE-RP PDU to the output stream of the current association.
	 *
	 * @param association the association whose output stream the A-RELEASE-RP PDU is to be written to.
	 * @throws DicomDataException if an exception occurred.
	 */
	@Override
	public void write(Association association) throws DicomDataException
	{
		DataOutputStream dos = association.output;

		// The state is checked before the header is written, so nothing reaches the stream when
		// the state is wrong.
		if (association.getState() != AssociationState.STATE8)
			throw new DicomDataException(
					"unexpected state when writing AReleaseRPPDU: " + association.getState());

		super.writeHeader(dos);
		try
		{
			dos.write(0);
			dos.write(0);
			dos.write(0);
			dos.write(0); // 4 bytes reserved
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " writing A-RELEASE-RP PDU");
		}
		if (DicomDebug.servicesDebug)
			DicomDebug.printDebug("DUL", "wrote " + this.toString());
		// This is reached only when every byte was written. An IOException leaves the state at 8.
		association.setState(AssociationState.STATE13);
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
