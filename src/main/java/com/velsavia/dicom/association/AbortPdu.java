package com.velsavia.dicom.association;

import com.velsavia.dicom.AssociationAbortException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The A-ABORT Protocol Data Unit. 
 * <p>
 * The fields of the object cannot be altered, so a new
 * {@link AbortPdu} object needs to be created to change any of these values.
 */
class AbortPdu extends Pdu
{
	/**
	 * Both fields are final and set once in each constructor, so an abort PDU is never changed
	 * after it is built.
	 */
	private final UlSource source;				// who called the abort
	private final AbortReason reason;			// the reason for the abort

    /**
     * The constructor for when data is read over a DICOM association.
     *
     * @param assoc    the association over which the data is to be read.
     * @param pduLength the length of the PDU.
     * @throws DicomDataException if a DICOM decoding error has occurred.
     */
    AbortPdu(final Association assoc,
    		 final int pduLength)
        throws DicomDataException
    {
    	super();

    	this.pduType = PduType.A_ABORT;
    	
    	// Two reserved bytes come before the source and reason bytes. They are read and discarded
    	// so that the source and reason reads that follow start at the right bytes.
    	try
    	{
    		// 2 bytes reserved
    		assoc.input.read(); // skip these
    		assoc.input.read();
    	}
    	catch (IOException ioEx)
    	{
    		throw new DicomDataException(ioEx.getMessage() + " reading A-ABORT PDU");
    	}

    	// get the source of the abort from the input stream
    	this.source = UlSource.read(assoc.input);

    	// get the reason for the abort from the input stream
    	this.reason = AbortReason.read(assoc.input);
    	
    	if (DicomDebug.servicesDebug)
    	{
    		DicomDebug.printDebug("DUL","read PDU: " + this.toString());
    	}
    }

    /**
     * Constructor.
     *
     * @param source the source of the abort.
     * @param reason the reason for the abort.
     */
    public AbortPdu(final UlSource source,
    				final AbortReason reason)
    {
    	super();
    	
    	this.pduType = PduType.A_ABORT;
        this.source = source;
        this.reason = reason;
        // The length counts only the body after the PDU header: 2 reserved bytes + 1 source byte +
        // 1 reason byte = 4.
        this.length = 4;  // 2 reserved bytes + source + reason (1 byte each)
    }

    /**
     * Act on the reception of this AbortPdu by a network entity.
     *
     * @param assoc  The association on which this PDU was received.
     *
     * @throws AssociationAbortException always.
     */
	@Override
	void handle(final Association assoc)
		throws AssociationAbortException
	{
		// Receiving an abort always ends processing by throwing. The abort reason is carried in
		// the exception message.
		throw new AssociationAbortException("association aborted, reason: " + this.reason);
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
		DataOutputStream output = assoc.output;
        // The common PDU header goes out before the body, which has the same order as the read
        // constructor: two zero bytes, then source, then reason.
        super.writeHeader(output);

        try
        {
            // write 2 bytes reserved
        	output.write(0);
        	output.write(0);
        }
        catch (IOException ioEx)
        {
            throw new DicomDataException(ioEx.getMessage() + " writing A-ABORT PDU");
        }

        // Write the source of the abort.
        this.source.write(output);

        // Write the reason for the abort.
        this.reason.write(output);

        if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL","wrote PDU: " + this.toString());

        // The move to STATE13 happens only if every field was written without an exception.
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
    		"Source: " + this.source.toString() + "; " +
    		"Reason: " + this.reason.toString();
    }
	
}
