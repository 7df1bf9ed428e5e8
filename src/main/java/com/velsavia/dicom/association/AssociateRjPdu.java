package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomStringElement;

import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * The A-Associate-RJ Protocol Data Unit.
 * <p>
 * The fields of the object cannot be altered, so a new
 * {@link AssociateRjPdu} object needs to be created to change any of these values.
 */
class AssociateRjPdu extends Pdu
{
	/**
	 * All three fields are final, so a reject is never changed after it is built.
	 */
	private final RejectionStatus result;	// The overall outcome of the association 
	private final UlSource source;						// The source of the reject
	private final RejectReason reason;				// The specific reason for the reject
	
    /**
     * Constructs this PDU from an association.
     *
     * @param assoc    the association over which the PDU is to be received.
     * @param pduLength the length of the PDU.
     * @throws DicomDataException if a DICOM decoding error has occurred.
     */
    AssociateRjPdu(final Association assoc, 
    	           final int pduLength)
        throws DicomDataException
    {
    	super();

    	this.pduType = PduType.A_ASSOCIATE_RJ;
   	
        // read 1 byte reserved
    	try
    	{
    		// Order on the wire: one reserved byte, result, source, reason. The reason is decoded
    		// together with the source, so the source must be read before it.
    		assoc.input.read(); // skip this
    	}
    	catch (IOException ioEx)
    	{
    		throw new DicomDataException(ioEx.getMessage() + " reading A-ABORT PDU");
    	}

        // read the rejection status
    	this.result = RejectionStatus.read(assoc.input);

        // read the source
    	this.source = UlSource.read(assoc.input);
    	
        // read the reason
    	this.reason = RejectReason.readReason(assoc.input, this.source);
    
    	// Nothing from pduLength is used. The body is always taken as these four bytes.
    	if (DicomDebug.servicesDebug)
    		DicomDebug.printDebug("DUL","read PDU: " + this.toString());
    }
	
    /**
     * Constructs this PDU by creating it from received values.
     *
     * @param result  the rejection status.
     * @param source  the source of this PDU.
     * @param reason  the reason for the rejection.
     */
	AssociateRjPdu(final RejectionStatus result,
			       final UlSource source,
	               final RejectReason reason)
	{
		super();
		
        this.pduType = PduType.A_ASSOCIATE_RJ;
        
        this.result = result;
        this.source = source;
        this.reason = reason;
        // 1 reserved byte + result + source + reason = 4 bytes after the PDU header.
        this.length = 4;  // 1 reserved byte + result + source + reason (1 byte each)
        
	}
	
	/**
     * Act on the reception of this AssociateRjPdu by a network entity.
     *
     * @param assoc  The association on which this PDU was received.
     *
	 * @throws DicomStringElement always.
     */
	@Override
	void handle(final Association assoc)
		throws DicomStringElement
	{
		// The state is set to STATE13 before throwing, so the association is marked ended even
		// though handle never returns normally.
		assoc.setState(AssociationState.STATE13);
		throw new DicomStringElement("association rejected, reason: " + this.reason);
	}


    /**
     * Write the PDU to a DICOM data stream.
     *
     * @param assoc    the association over which the data is to be sent.
     * @throws DicomDataException if an error occurs writing the PDU.
     */
	@Override
	public void write(final Association assoc)
		throws DicomDataException
	{
		// A reject may be written only in STATE2. That is the state AssociateRqPdu.handle requires
		// before it sends one in reply to a request.
		if (assoc.getState() != AssociationState.STATE2)
		{
			throw new DicomDataException("unexpected state when writing AAssociateRJPDU: " + 
										 assoc.getState());
		}
		
        DataOutputStream output = assoc.output;

        super.writeHeader(output);

        try
        {
            // write 1 byte reserved
        	output.write(0);
        }
        catch (IOException ioEx)
        {
            throw new DicomDataException(ioEx.getMessage() + " writing A-Associate-RJ PDU");
        }
        
        // write result 
        this.result.write(output);

        // write the source of the rejection
        this.source.write(output);

        // write the reason for the rejection
        this.reason.write(output);

        // The move to STATE13 happens only after result, source and reason were all written
        // without an exception.
        assoc.setState(AssociationState.STATE13);
	}
	
    /**
     * Return a human-readable String representation of this PDU.
     *
     * @return the string.
     */
    public String toString()
    {
    	return this.pduType.toString() + " length=" + this.length + "; " +
    		"Result: " + this.result.toString() + "; " +
    		"Source: " + this.source.toString() + "; " +
    		"Reason: " + this.reason.toString();
    }

}
