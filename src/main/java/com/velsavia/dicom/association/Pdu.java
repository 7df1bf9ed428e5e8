package com.velsavia.dicom.association;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomProtocolException;
import com.velsavia.dicom.DicomStringElement;
import com.velsavia.util.CancelledException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Pdu represents one of the various DICOM protocol data units.
 */
abstract class Pdu
{
    /** PDU type. */
    PduType pduType;
    /** Length. */
    int length; 

    /**
     * Reads the next PDU from the association's input stream.
     *
     * @param assoc the association from which to read the Pdu.
     * @return a concrete PDU class of the type indicated by the PDU type in the header of the current PDU.
     * @throws com.velsavia.dicom.DCMValueException
     *          if there was a problem deserializing the DICOM data.
     * @throws com.velsavia.dicom.DCMDecodeException
     *          if there was a problem decoding the DICOM data.
     * @throws com.velsavia.dicom.DicomDataException
     *          if the input stream contains any invalid data.
     * @throws com.velsavia.util.CancelledException
     *          if the operation was cancelled by the user.
     */
    static Pdu readPdu(Association assoc)
            throws DCMValueException,
                   DCMDecodeException,
                   DicomDataException,
                   CancelledException
    {
        PduHeader head = new PduHeader(assoc.input);

        if (head.type.equals(PduType.A_ASSOCIATE_RQ))
        {
            return new AssociateRqPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.A_ASSOCIATE_AC))
        {
            return new AssociateAcPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.A_ASSOCIATE_RJ))
        {
            return new AssociateRjPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.P_DATA_TF))
        {
            return new PDataTfPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.A_RELEASE_RQ))
        {
            return new ReleaseRqPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.A_RELEASE_RP))
        {
            return new ReleaseRpPdu(assoc, head.length);
        }
        else if (head.type.equals(PduType.A_ABORT))
        {
            return new AbortPdu(assoc, head.length);
        }
        else // "can't happen"
        {
            // write an abort
            AbortPdu abort = new AbortPdu(UlSource.SERVICE_PROVIDER_PRS, AbortReason.UNRECOGNISED_PDU);
            abort.write(assoc);
            throw new DicomDataException(head.type.toString() + " PDU unimplemented in getPDU()");
        }
    }

    /**
     * Handles this PDU.
     * This method should update the association state as appropriate
     * and to deal with the data in the PDU, and handle any errors which occurred.
     * <p>
     * This method is implemented by all the concrete PDU classes.
     *
     * @param assoc the association to act on.
     * @throws com.velsavia.dicom.DCMValueException
     *          if there was a problem deserializing the DICOM data.
     * @throws com.velsavia.dicom.DCMDecodeException
     *          if there was a problem decoding the DICOM data.
     * @throws com.velsavia.dicom.DicomProtocolException
     *          if there was a problem with the Association itself,
     * @throws com.velsavia.dicom.DicomDataException
     *          if there was a problem handling the DICOM Data Sets.
     * @throws DicomStringElement
     *          if there was an InvalidMessageCommand field.
     */
    abstract void handle(Association assoc)
            throws DCMValueException,
                   DCMDecodeException,
                   DicomProtocolException,
                   DicomDataException,
                   DicomStringElement;

    /**
     * Write a representation of this object as a DICOM data stream on the output stream.
     *
     * @param association
     *         the Association to write this object to.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there is a problem writing this DICOM data.
     */
    abstract void write(Association association)
            throws DicomDataException;

    /**
     * Write the PDU header to the stream.
     *
     * @param out
     *         the stream to write to.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there's a problem writing this data structure.
     */
    protected void writeHeader(DataOutputStream out)
            throws DicomDataException
    {
        try
        {
            this.pduType.write(out);
            out.write(0); // reserved byte
            out.writeInt(this.length);
        }
        catch (IOException e)
        {
            throw new DicomDataException(e.getMessage() + " writing PDU " + this.toString());
        }
    }
}
