package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.Platform;

import java.util.Iterator;

/** 
 * The A-Associate-AC Protocol Data Unit.
 * <p>
 * It is similar to an A-Associate-RQ, so we just 
 * inherit from that class.
 */
class AssociateAcPdu extends AssociateRqPdu
{
    /**
     * Constructs this PDU by reading off an input stream.
     *
     * @param assoc    the association over which the data is to be received.
     * @param pduLength the length of the rest of the PDU.
     * @throws DicomDataException if a DICOM decoding error has occurred.
     */
	AssociateAcPdu(final Association assoc,
				   final int pduLength)
        throws DicomDataException
	{
		// The RQ parser is reused with printPdu false. The PDU is then logged once, below, after
		// its type is set to A-ASSOCIATE-AC.
		super(assoc, pduLength, false); // don't dump data
        this.pduType = PduType.A_ASSOCIATE_AC;
        if (DicomDebug.servicesDebug)
        	DicomDebug.printDebug("DUL","read PDU: " + this.toString());
	}
	
    /**
     * Constructs this PDU by creating it from an association.
     *
     * @param assoc the association containing the information from which to construct this object.
     */
	AssociateAcPdu(final Association assoc)
	{
		super();
		
        this.pduType = PduType.A_ASSOCIATE_AC;
        this.calledAe = assoc.localTitle;				// these are the opposite way round for an accept
        this.callingAe = assoc.remoteTitle;
        
        // copy reserved bytes
        System.arraycopy(assoc.buffer, 0, this.reserved, 0, assoc.buffer.length);
        
        // The accept always carries the default application context.
        applicationContext = ApplicationContext.DEFAULT_CONTEXT;

        // set the acceptor contexts to be the transfer syntaxes
        this.acceptorContexts = assoc.transferSyntaxes;

        // construct some default user information
        this.userInfo = new UserInformation();
        // The implementation class UID and version name items come first, then the association's
        // own items are appended.
        this.userInfo.addSubItem(new UserItem(UserItem.IMPLEMENTATION_CLASS_UID_TYPE, DicomSettings.IMPLEMENTATION_CLASS_UID.toString()));
        this.userInfo.addSubItem(new UserItem(UserItem.IMPLEMENTATION_VERSION_TYPE, DicomSettings.IMPLEMENTATION_NAME));
        this.userInfo.addSubItems(assoc);
        
        // The length is computed last because it sums the encoded lengths of every item set above.
        this.length = this.computeLength();
	}
	
	/**
     * Act on the reception of this AssociateAcPdu by a network entity.
     *
     * @param assoc  The association on which this PDU was received.
	 * @throws DicomDataException if a DICOM decoding error has occurred.
     */
	@Override
	void handle(final Association assoc)
		throws DicomDataException
	{
		// An accept is valid only in STATE5, after this node has sent its request. Any other state
		// throws without sending an abort.
		if (assoc.getState() != AssociationState.STATE5)
		{
			throw new DicomDataException("unexpected association state: " + assoc.getState() +
										 "; expected " + AssociationState.STATE5.toString());
		}
		
		// we must have sent the Associate-RQ
		// the  A-Associate-AC will now be accepted
		
        if (!assoc.localTitle.trim().equals(this.callingAe.trim()))
        {
            // Received AE titles are space-padded 16-byte fields, so both sides are trimmed before
            // comparing. On a mismatch an abort is written and handle returns normally instead of
            // throwing.
            AbortPdu abort = new AbortPdu(UlSource.SERVICE_PROVIDER_ACSE, AbortReason.UNEXPECTED_PDU_PARAMETER);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Aborting Association, reason: " + Platform.LINE_SEPARATOR + abort.toString());

            abort.write(assoc);
            return;
        }

        // An accept with no presentation context responses, or with no user information (below),
        // is aborted the same way.
        if (this.acceptorContexts == null || this.acceptorContexts.size() == 0)
        {
            AbortPdu abort = new AbortPdu(UlSource.SERVICE_PROVIDER_PRS, AbortReason.INVALID_PDU_PARAMETER);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Aborting Association: no presentation contexts in A-ASSOCIATE-AC PDU");

            abort.write(assoc);
            return;
        }

        if (this.userInfo == null)
        {
            AbortPdu abort = new AbortPdu(UlSource.SERVICE_PROVIDER_PRS, AbortReason.INVALID_PDU_PARAMETER);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Aborting Association: no User Info items");

            abort.write(assoc);
            return;
        }

        // association is accepted
        // set the association timestamp from the max length in the user information
        assoc.timestamp = this.getUserInfoMaxLength();
        // copy the acceptor contexts to the association's transfer syntaxes
        assoc.transferSyntaxes = this.acceptorContexts;

        // check that the command has been set - not null
        if (assoc.commandMessage == null)
        {
        	if (DicomDebug.servicesDebug)
        		DicomDebug.printDebug("DUL","unset command in Associate-RQ");

        	throw new DicomDataException("unset command in Associate-RQ");
        }

        // check that the command has the affected class UID in it
        DicomElement affectedClassUidElement = assoc.commandMessage.lookupElement(DicomTag.TAG_0000_0002);
        // A missing affected SOP class UID in the pending command throws instead of sending an
        // abort.
        if (affectedClassUidElement == null)
        {
        	if (DicomDebug.servicesDebug)
        		DicomDebug.printDebug("DUL","affected class UID not present in Associate-RQ");

        	throw new DicomDataException("affected class UID not present in Associate-RQ");
        }

        Uid affectedSopClass;
        // Both a decode failure and a null UID end as DicomDataException.
        try
        {
        	affectedSopClass = affectedClassUidElement.getUid();
        	if (affectedSopClass == null)
        	{
        		// there should be an affected a SOP Class UID in every command
        		if (DicomDebug.servicesDebug)
        			DicomDebug.printDebug("DUL","could not find Affected Class UID in Associate-RQ");

        		throw new DicomDataException("could not find Affected Class UID in Associate-RQ");
        	}
        }
        catch (DCMDecodeException ex)
        {
    		if (DicomDebug.servicesDebug)
    			DicomDebug.printDebug("DUL",ex.getMessage() + " in Associate-RQ");

    		throw new DicomDataException(ex.getMessage() + " in Associate-RQ");
        }

        // we're in state 6, which means that we can send the Affected Sop Class UID
        assoc.setState(AssociationState.STATE6);

        // send the Affected Sop Class UID as a P-DATA-TF PDU
        // find the presentation context

        Iterator<PresentationContext> iter = assoc.presentationContexts.iterator();
        // The proposed contexts are scanned in order. The first one whose abstract syntax equals
        // the affected SOP class is used, even if later ones also match.
        while (iter.hasNext())
        {
            PresentationContext pc = iter.next();
            if (pc.abstractSyntax.getUid().equals(affectedSopClass))
            {
                // found the presentation context
                short pcId = pc.version;
                // The transfer syntax is looked up by the context id of the matching proposal.
                Uid transferSyntax = assoc.getTransferSyntax(pcId);

                // found a good transfer syntax
                if (DicomDebug.servicesDebug)
                {
                	DicomDebug.printDebug("DUL", "affected class is " + affectedSopClass.getDescription());
                	DicomDebug.printDebug("DUL", "sending PDataTFPDU with accepted transfer syntax " + transferSyntax + " (" + transferSyntax.getDescription() + ")");
                }
                PDataTfPdu pDataTfPdu = new PDataTfPdu(assoc, transferSyntax, pcId);
                // Only one P-DATA-TF PDU is written, and handle returns straight after it.
                pDataTfPdu.write(assoc);
                return;
            }
            
            // else continue the loop
        }

        // if we got here, then we couldn't find the proposed abstract syntax in the list of presentation contexts
        if (DicomDebug.servicesDebug)
        	DicomDebug.printDebug("DUL", "couldn't find Presentation Context " + affectedSopClass + " in Associate-AC");

        // This point is reached after the state has already been set to STATE6.
        throw new DicomDataException("action is not supported on remote node");

	}
}
