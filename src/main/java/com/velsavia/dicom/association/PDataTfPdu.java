package com.velsavia.dicom.association;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.services.CancelRequest;
import com.velsavia.util.CancelledException;

import java.io.DataOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * A P-DATA-TF PDU.
 */
public class PDataTfPdu
        extends Pdu
{
    private List<PresentationDataValue> pdvs;
    private int nextPdvIndex;

    /**
     * Reads a PDataTfPdu from an AssociationStream.
     * Note that, a TF PDU can contain multiple PDVs, in order to reduce the
     * number of PDUs on transmission. Here all the PDU length is used to read the PDVs in that PDU.
     *
     * @param association
     *         the association from which to read the data.
     * @param pduLength
     *         the length of the PDU's data.
     * @throws com.velsavia.dicom.DCMValueException
     *         if there was a problem deserializing the DICOM data.
     * @throws com.velsavia.dicom.DCMDecodeException
     *         if there was a problem decoding the DICOM data.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there was a problem reading the PDU data.
     * @throws com.velsavia.util.CancelledException
     *         if the operation was cancelled by the user.
     */
    PDataTfPdu(Association association,
               int pduLength)
            throws DCMValueException,
                   DCMDecodeException,
                   DicomDataException,
                   CancelledException
    {
        this.pdvs = new LinkedList<PresentationDataValue>();
        this.nextPdvIndex = 0; // start at first PDV

        this.pduType = PduType.P_DATA_TF;
        this.length = pduLength;

        // read in all the PDVs in this PDU. There may be more than 1
        int bytesLeft = pduLength; // all of the PDU length
        while (bytesLeft > 0)
        {
            PresentationDataValue pdv = new PresentationDataValue(association.input);
            this.pdvs.add(pdv);
            bytesLeft = bytesLeft - pdv.getSize(); // more bytes left to read
            short pcID = this.pdvs.get(0).contextId;
            if (!association.cancelled)
            {
                if (association.monitor != null)
                {
                    try
                    {
                        association.monitor.checkCancelled();
                    }
                    catch (CancelledException e)
                    {
                        // send a Cancel Request
                        try
                        {
                            new CancelRequest(association, association.commandMessage.getMessageId(), pcID).writeTo(association);
                            association.cancelled = true;
                        }
                        catch (DicomDataException e2)
                        {
                            throw new DicomDataException(e2.getMessage());
                        }
                        throw new CancelledException("cancelled by user");
                    }
                }
            }
        }

        if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "read " + this.toString());
    }

    /**
     * Constructs a PDataTfPdu from an Association and its command message.
     *
     * @param assoc
     *         the Association to send this PDU.
     * @param transferSyntaxUID
     *         the transfer syntax to use.
     * @param presentationContextID
     *         the Presentation Context ID the message should be associated with.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there's a problem writing this data structure.
     */
    public PDataTfPdu(Association assoc,
                      Uid transferSyntaxUID,
                      short presentationContextID)
            throws DicomDataException
    {
        this.pdvs = new LinkedList<PresentationDataValue>();
        this.nextPdvIndex = 0; // start at first PDV
        this.pduType = PduType.P_DATA_TF;

        this.pdvs.addAll(PresentationDataValue.split(assoc,
                                                     assoc.commandMessage,
                                                     Uid.implicitVrLittleEndian, // must use IVLE for command
                                                     presentationContextID,
                                                     true));
        // the data set is optional
        final DCMObject dataSet = assoc.commandMessage.getDataSet();
        if (dataSet != null)
        {
            this.pdvs.addAll(PresentationDataValue.split(assoc,
                                                         dataSet,
                                                         transferSyntaxUID,
                                                         presentationContextID,
                                                         false));
        }
        // add up all the lengths from the pdvs
        for (final PresentationDataValue pdv : this.pdvs)
        {
            this.length += pdv.getSize();
        }
    }

    /**
     * Handle this PDataTfPdu.
     *
     * @param association
     *         the Association to write to.
     * @throws com.velsavia.dicom.DicomDataException
     *         if there was an error reading the data in this PDU.
     * @throws com.velsavia.dicom.DCMValueException
     *         if there was a problem deserializing the DICOM data.
     * @throws com.velsavia.dicom.DCMDecodeException
     *         if there was a problem decoding the DICOM data.
     */
    void handle(Association association)
            throws DCMValueException,
                   DCMDecodeException,
                   DicomDataException
    {
        if (association.getState() != AssociationState.STATE6 && association.getState() != AssociationState.STATE7)
        {
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "unexpected association state: " + association.getState() + "; expected " + AssociationState.STATE6.toString() + " or " + AssociationState.STATE7.toString());
            throw new DicomDataException("unexpected association state: " + association.getState() + "; expected " + AssociationState.STATE6.toString() + " or " + AssociationState.STATE7.toString());
        }

        Uid newTransferSyntax = null; // the syntax for the current data set
        byte[] nextFragment;

        // the presentation context ID of the first PDV
        final short pcID = this.pdvs.get(0).contextId;

        newTransferSyntax = association.getTransferSyntax(pcID);
        if (newTransferSyntax == null)
        {
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "no Tx syntax defined in presentation context");
            throw new DicomDataException("no Tx syntax defined in presentation context");
        }

        nextFragment = nextFragment(association);

        // if there's no fragment, the last one was a complete data set fragment
        if (nextFragment == null && !association.releaseRequested && association.aborted)
        {
            // acting on command fragment
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "acting on command segment (null value)");
        }
        else
        {
            while (nextFragment != null)
            {
                // command fragments are passed on only once the last fragment has arrived
                if (association.releaseRequested)
                {
                    if (association.aborted)
                        association.receiveMessage(nextFragment, pcID);
                }
                else
                {
                    if (DicomDebug.servicesDebug)
                        DicomDebug.printDebug("DUL", "acting on data segment");
                    association.handleData(
                            nextFragment, pcID, newTransferSyntax, association.aborted);
                }
                nextFragment = nextFragment(association);
            }
        }
    }

    /**
     * Extract the next fragment of the command or data set from the PDVs.
     * This assumes that the PDVs form the the data fragments in position order.
     *
     * @param assoc
     *         the association.
     * @return a byte array holding a fragment of the command or data set, or null if we've reached the end of the PDVs.
     */
    private byte[] nextFragment(Association assoc)
    {
        byte[] result;
        if (this.nextPdvIndex >= this.pdvs.size()) // if there are no more PDVs
            return null;

        PresentationDataValue pdv = this.pdvs.get(this.nextPdvIndex); // get the next one
        this.nextPdvIndex++;                  // move on to the next one (will do nothing if there isn't another PDV)

        if (assoc.pendingData != null) // if there's some pending data to add to the front
        {
            result = new byte[assoc.pendingData.length + pdv.data.length];
            int i = 0; // index into the result array
            for (int j = 0; j < assoc.pendingData.length; ++j) // for each byte in the pending buffer
            {
                result[i] = assoc.pendingData[j]; // copy it
                ++i; // move on
            }
            for (int k = 0; k < pdv.data.length; ++k) // copy all the PDV data
            {
                result[i] = pdv.data[k];
                ++i;
            }
        }
        else // just copy the pdv into the result
        {
            result = pdv.data;
        }

        assoc.releaseRequested = pdv.isCommand(); // record whether this is a command PDV
        if (pdv.isLast())
        {
            // if this is the last fragment
            assoc.pendingData = null; // throw away the accumulated fragments
            assoc.aborted = true; // the message is complete
        }
        else // if not the last fragment
        {
            if (pdv.isCommand())
            {
                assoc.pendingData = result; // more pending data to be handled
            }
            else
            {
                assoc.pendingData = null; // data set fragments are handled straight away
            }
            assoc.aborted = false;
        }

        return result;
    } // nextFragment()

    public void write(Association association)
            throws DicomDataException
    {
        if (association.getState() != AssociationState.STATE6)
        {
            throw new DicomDataException("unexpected state writing PDataTFPDU: " + association.getState());
        }

        DataOutputStream output = association.output; // everything will happen here

        super.writeHeader(output); // write the header (we know the PDV length )
        // write all the PDVs
        int pdvDebugCount = 0;

        for (PresentationDataValue pdv : this.pdvs)
        {
            if (DicomDebug.servicesDebug)
            {
                if (pdvDebugCount == 0)
                    DicomDebug.printDebugInline("DUL", "sending PDVs ");
            }
            pdv.write(output);
            pdvDebugCount++;

            if (DicomDebug.servicesDebug)
            {
                DicomDebug.getDebugStream().print(".");
                if (pdvDebugCount > 50)
                {
                    pdvDebugCount = 0;
                    DicomDebug.getDebugStream().println();
                }
            }
        }

        if (DicomDebug.servicesDebug)
        {
            if (pdvDebugCount != 0)
                DicomDebug.getDebugStream().println();

            DicomDebug.printDebug("DUL", "wrote PDU: " + this.toString());
        }
    }

    public String toString()
    {
        return "P-Data-TF PDU length " + this.length + "; number of PDVs=" + this.pdvs.size();
    }

} // PDataTFPDU
