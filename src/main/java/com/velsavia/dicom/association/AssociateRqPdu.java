package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.Platform;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** 
 * An A-ASSOCIATE-RQ Protocol Data Unit that contains the information needed to associate with a remote node.
 */
class AssociateRqPdu extends Pdu
{
	/**
	 * The protocol version number.
	 */
	public int protocolVersion = 1;
	/**
	 * The AE title of the remote node.
	 */
	String calledAe;
	/**
	 * The AE title of the local node.
	 */
	String callingAe;
	/**
	 * The application context for the association.
	 */
	ApplicationContext applicationContext;
	/**
	 * The presentation contexts stated by the requestor to be available on this association.
	 */
	List<PresentationContext> requestorContexts = new LinkedList<PresentationContext>();
	/**
	 * The presentation contexts stated by the acceptor to be available on this association.
	 */
	List<PresentationContextResponse> acceptorContexts = new LinkedList<PresentationContextResponse>();
	/**
	 * User information for this association.
	 */
	UserInformation userInfo;
	/**
	 * 32 reserved bytes.
	 */
	final byte[] reserved = new byte[32];
	
	/**
	 * Constructor for an A-Associate-RQ whose fields are filled in by a sub-class.
	 */
	AssociateRqPdu()
	{
		super();
	}
	
    /**
     * Constructs this PDU by reading off an input stream.
     *
     * @param assoc    the association over which the data is to be received.
     * @param pduLength the length of the rest of the PDU.
     * @throws DicomDataException if a DICOM decoding error has occurred.
     */
	AssociateRqPdu(final Association assoc,
    		       final int pduLength)
        throws DicomDataException
	{
		// Delegates with printPdu true, so a received request is logged.
		this(assoc, pduLength, true);
	}

	/**
     * Constructs this PDU by reading off an input stream.
     *
     * @param assoc    the association over which the data is to be received.
     * @param pduLength the length of the rest of the PDU.
     * @param printPdu true iff we want to print this PDU. 
     * @throws DicomDataException if a DICOM decoding error has occurred.
     */
    AssociateRqPdu(final Association assoc,
    			   final int pduLength,
    			   final boolean printPdu)
        throws DicomDataException
    {
    	super();
    	
    	// pduLength is the body length after the PDU header. The fixed part is 2 version + 2
    	// reserved + 16 + 16 + 32 = 68 bytes, so a pduLength of 200 leaves 132 bytes of items.
    	int remainingLength = pduLength;

    	try
    	{
	        this.pduType = PduType.A_ASSOCIATE_RQ;

	        // read the Associate RQ-specific fields
	        this.protocolVersion = assoc.input.readShort() & 0xFFFF;

	        // skip 2 reserved bytes
	        assoc.input.readShort();

	        // account for the 4 bytes read so far
	        remainingLength -= 4;
	        
	        // read the called AE title
	        byte[] b = new byte[16];
	        // AE titles are fixed 16-byte fields. The resulting String keeps any padding spaces,
	        // which is why title comparisons elsewhere trim first.
	        assoc.input.readFully(b);
	        this.calledAe = new String(b);
	        remainingLength -= 16;

	        // read the calling AE
	        assoc.input.readFully(b);
	        // The same buffer is reused for the calling title. The called title String was already
	        // built from it, so the overwrite does not change that String.
	        this.callingAe = new String(b);
	        remainingLength -= 16;

	        // read the reserved fields
	        assoc.input.readFully(this.reserved);
	        remainingLength -= this.reserved.length;

	        // read the rest of the PDU's items
	        List<PduItem> list = new LinkedList<PduItem>();
	        
	        // Items are read until the count reaches zero or below. If the item lengths do not add
	        // up exactly, the loop stops as soon as the count drops past zero.
	        while (remainingLength > 0)
	        {
	            PduItem item = PduItem.readItem(assoc);
	            list.add(item);
	            remainingLength -= item.getEncodedLength();
	        }

	        int nUserInfo = 0;
	        // Items are sorted by type only after all have been read. A later application context
	        // or user information item replaces an earlier one, so the last one wins.
	        for (int i = 0; i < list.size(); i++)
	        {
	            // process item
	            if (list.get(i) instanceof ApplicationContext)
	            {
	                this.applicationContext = (ApplicationContext) list.get(i);
	            }
	            else if (list.get(i) instanceof UserInformation)
	            {
	            	this.userInfo = (UserInformation)list.get(i);
	            	// The counter only limits the warning to a single message, printed on the
	            	// second user information item.
	            	nUserInfo++;
	            	// avoid repeated "more than one User Info PDU " messages
	            	if (nUserInfo == 2 && DicomDebug.servicesDebug)
	            		DicomDebug.printDebug("DUL","WARNING: more than one UserInfo item in AAssociateRQPDU");
	            }
	            else if (list.get(i) instanceof PresentationContext)
	            {
	                PresentationContext pc = (PresentationContext) list.get(i);
	                List<TransferSyntaxItem> pcTransferSyntaxes = pc.getTransferSyntaxes();
	                // A presentation context without any transfer syntax fails the whole parse.
	                // This guarantees that handle's get(0) on each context always has an element.
	                if (pcTransferSyntaxes == null || pcTransferSyntaxes.isEmpty())
	                {
	                	throw new DicomDataException("no transfer syntax in presentation context " + pc.version +
	                								 " reading " + this.pduType.toString());
	                }
	                this.requestorContexts.add(pc);
	            }
	            else if (list.get(i) instanceof PresentationContextResponse)
	            {
	            	// Response items only appear in an accept, but the same parser fills
	            	// acceptorContexts for AssociateAcPdu.
	            	this.acceptorContexts.add((PresentationContextResponse) list.get(i));
	            }
	            else
	            {
	                // Unknown item types are dropped and are only logged.
	                if (DicomDebug.servicesDebug)
	                	DicomDebug.printDebug("DUL","Unknown Context in AAssociateRQPDU: " + list.get(i).getClass().getName());
	            }
	        }
	        
	        // The length is rebuilt from the parsed items, not taken from pduLength.
	        this.length = this.computeLength();
    	}
        catch (IOException ex)
        {
            throw new DicomDataException(ex.getMessage() + " reading " + this.pduType.toString());
        }

        
    	if (DicomDebug.servicesDebug && printPdu)
    		DicomDebug.printDebug("DUL","Read PDU: " + this.toString());
        
        this.computeLength();
        
        return;
    }

	/**
	 * Constructor from an Association object.
	 * 
	 * @param association this Association object.
	 */
	AssociateRqPdu(final Association association)
	{
		super();
		
		this.pduType = PduType.A_ASSOCIATE_RQ;
		
		// fill the AE titles, application context, user info, including contexts, from the association
		StringBuffer sb = new StringBuffer(association.localTitle);
		
		// pad the name to the correct length
		while (sb.length() < 16)
			sb.append(" ");
		
		// Titles are padded with spaces to at least 16 chars. Longer titles are not truncated
		// here.
		this.callingAe = sb.toString();

		sb = new StringBuffer(association.remoteTitle);
		while (sb.length() < 16)
			sb.append(" ");
		
		this.calledAe = sb.toString();

		// lastEvent supplies the application context proposed in the request.
		this.applicationContext = association.lastEvent;
		
		// construct presentation context item(s)
		for (PresentationContext p : association.presentationContexts)
		{
			this.requestorContexts.add(p);
		}

		// The implementation class UID and version name items come first, then the association's
		// items.
		this.userInfo = new UserInformation();
		this.userInfo.addSubItem(new UserItem(UserItem.IMPLEMENTATION_CLASS_UID_TYPE, DicomSettings.IMPLEMENTATION_CLASS_UID.toString()));
        this.userInfo.addSubItem(new UserItem(UserItem.IMPLEMENTATION_VERSION_TYPE, DicomSettings.IMPLEMENTATION_NAME));
        this.userInfo.addSubItems(association);

        this.computeLength();
        
	}
	
	/**
     * Computes the length of the rest of this PDU. Updates the length of this PDU.
     *
     * @return the length of the rest of this PDU.
     */
    int computeLength()
    {
        // Fixed part: 32 reserved + 2 version + 2 reserved + 2 * 16 AE titles = 68 bytes. Each
        // item's encoded length is added after that. Null fields and null list entries add
        // nothing, just as write() skips null contexts.
        this.length = 32 +                             // reserved bytes
          4 +                             // protocol version & reserved field
          2 * 16; // called & calling AEs

        if (this.applicationContext != null)
        {
        	length += this.applicationContext.getEncodedLength();
        }

        if (this.requestorContexts != null)
        {
        	for (PresentationContext pc : this.requestorContexts)
        		if (pc != null)
        		{
        			length += pc.getEncodedLength();
        		}
        }

        if (this.acceptorContexts != null)
        {
			for (PresentationContextResponse pc : this.acceptorContexts)
				if (pc != null)
				{
					length += pc.getEncodedLength();
				}
        }

        if (this.userInfo != null)
        {
        	length += this.userInfo.getEncodedLength();
        }
        
        return length;
    }

    /**
     * Get the application context for this A-ASSOCIATE-RQ PDU.
     *
     * @return the application context.
     */
    ApplicationContext getApplicationContext()
    {
        return this.applicationContext;
    }

    /**
     * Get a list of the requested presentation contexts.
     *
     * @return a list of presentation contexts.
     */
    List<PresentationContext> getRequestorContexts()
    {
        return this.requestorContexts;
    }

    /**
     * Get the user information.
     *
     * @return the user info in this AssociateRqPdu.
     */
    UserInformation getUserInfo()
    {
        return this.userInfo;
    }

    /**
     * Get the maximum length from the user information.
     *
     * @return the max length from the user information.
     */
    long getUserInfoMaxLength()
    {
        // Requires userInfo to be non-null. Both handle methods check it before calling.
        return this.userInfo.getHeader().maxLength;
    }

    /**
     * Get the scu/scp role selection items in this Associate-RQ.
     *
     * @return an array containing all the scu/scp role selection items.
     */
    ScuScpRole[] getRoleSelections()
    {
    	return this.userInfo.getScuScpRoles();
    }

    /**
     * Act on the reception of this AssociateRqPdu by a network entity.
     *
     * @param assoc  The association on which this PDU was received.
	 * @throws DicomDataException if a DICOM decoding error has occurred.
     */
	@Override
	void handle(final Association assoc)
		throws DicomDataException
	{
		// A request is valid only in STATE2. Any other state throws without sending a reject.
		if (assoc.getState() != AssociationState.STATE2)
		{
			throw new DicomDataException("unexpected association state: " + assoc.getState() +
										 "; expected " + AssociationState.STATE2.toString());
		}
		
		// we get an A-Associate-RQ
		// which will need an accept/reject, and possibly an
		// affected sop class sub-command
		
        if (!ApplicationContext.DEFAULT_CONTEXT.equals(this.applicationContext))
        {
            // The checks run in order: application context, called AE title, presence of
            // presentation contexts, user information. The first failure writes a permanent reject
            // and returns.
            AssociateRjPdu rejection = new AssociateRjPdu(RejectionStatus.PERMANENT, 
            												  UlSource.SERVICE_USER,
            												  RejectReason.APPLICATION_CONTEXT_NAME_NOT_SUPPORTED);
            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Rejecting Association, reason: " + rejection.toString());
            rejection.write(assoc);
            return;
        }

        // Both titles are trimmed because received titles are space-padded 16-byte fields.
        if (!assoc.localTitle.trim().equals(calledAe.trim()))
        {
            // Called AE doesn't recognise our local title.
            // Send back a message indicating permanent rejection
            // due to unknown called AE name.
            AssociateRjPdu rejection = new AssociateRjPdu(RejectionStatus.PERMANENT, 
            		 										  UlSource.SERVICE_USER,
            		 										  RejectReason.CALLED_AE_TITLE_NOT_RECOGNISED);
            if (DicomDebug.servicesDebug) 
            	DicomDebug.printDebug("DUL","Rejecting Association, reason: " + rejection.toString());
            
            rejection.write(assoc);
            return;
        }

        if (this.requestorContexts == null || this.requestorContexts.size() == 0)
        {
            AssociateRjPdu rejection = new AssociateRjPdu(RejectionStatus.PERMANENT, 
            		 										  UlSource.SERVICE_PROVIDER_ACSE,
            		 										  RejectReason.PRESENTATION_REJECT_NOREASON);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Rejecting Association: no presentation contexts in A-ASSOCIATE-RQ PDU");

            rejection.write(assoc);
            return;
        }

        if (this.userInfo == null)
        {
            AssociateRjPdu rejection = new AssociateRjPdu(RejectionStatus.PERMANENT, 
		  										  		  UlSource.SERVICE_PROVIDER_ACSE,
		  										  		  RejectReason.NO_REASON);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Rejecting Association: no User Info items");

            rejection.write(assoc);
            return;
        }

        // association is accepted

        // set the association max pdu length
        assoc.maxPduLength = this.getUserInfoMaxLength();

        // set the association timestamp
        assoc.timestamp = 32768L;

        // set the remote AE title to the calling AE of this A-Associate-RQ
        assoc.remoteTitle = this.callingAe;
        
        // copy reserved bytes
        assoc.buffer = this.reserved;
        
        // set the last event to be the application context of this A-associate-RQ
        assoc.lastEvent = this.getApplicationContext();

        // copy the requestor presentation contexts into the association
        assoc.presentationContexts = this.getRequestorContexts();

        // loop through the requestor contexts
        assoc.transferSyntaxes = new ArrayList<PresentationContextResponse>(this.acceptorContexts.size());
        // One response is added per non-null requestor context, each keeping its context id. A
        // null entry gets no response at all.
        for (int i=0; i < this.requestorContexts.size(); i++)
        {
            // extract the abstract syntax
            PresentationContext pc = this.requestorContexts.get(i);
            if (pc != null)
            {
                AbstractSyntax as = pc.getAbstractSyntax();
                Uid absU = as.getUid();

                // Verification and private storage are always supported. The four query classes
                // are supported only when the association has a database, because && binds tighter
                // than ||.
                if (absU.equals(Uid.verificationSopClass) ||	
                	absU.isPrivateStorage() || 					
                	assoc.hasDatabase() && (
                			absU.isPatientRootQuery() ||
                			absU.isStudyRootQuery() ||
                			absU.isPatientStudyOnlyQuery() ||
                			absU.isWorklistQuery()))
                {
                    // verification, private storage and, with a database, the query SOP classes are supported
                    List<TransferSyntaxItem> transferSyntaxes = pc.getTransferSyntaxes();
                    // Preference order: for private storage, any compressed syntax first; then
                    // explicit little endian, explicit big endian, implicit little endian. Within
                    // each step the requestor's list order decides.
                    TransferSyntaxItem transferSyntax = null;
                    
                    // for private storage try to find an existing compressed format
                    // otherwise use the same as the requestor proposes
                    if (transferSyntax == null && absU.isPrivateStorage())
                    {
                    	for (TransferSyntaxItem tsItem : transferSyntaxes)	
	                        if (tsItem.getUid().isCompressed())
	                        {
	                        	transferSyntax = tsItem;
	                        	break;
	                        }
                    }

                    // find an explicit transfer syntax and use it if we have found it
                    // try explicit little
                    if (transferSyntax == null)
                    {
                    	for (TransferSyntaxItem tsItem : transferSyntaxes)	
	                        if (tsItem.getUid().equals(Uid.explicitVrLittleEndian))
	                        {
	                        	transferSyntax = tsItem;
	                        	break;
	                        }
                    }

                    // explicit big
                    if (transferSyntax == null)
                    {
                    	for (TransferSyntaxItem tsItem : transferSyntaxes)	
	                        if (tsItem.getUid().equals(Uid.explicitVrBigEndian))
	                        {
	                        	transferSyntax = tsItem;
	                        	break;
	                        }
                    }

                    // implicit little
                    if (transferSyntax == null)
                    {
                    	for (TransferSyntaxItem tsItem : transferSyntaxes)	
	                        if (tsItem.getUid().equals(Uid.implicitVrLittleEndian))
	                        {
	                        	transferSyntax = tsItem;
	                        	break;
	                        }
                    }

                    // If nothing matched, the response echoes the first proposed syntax with
                    // result 4. Parsing guarantees that at least one exists.
                    if (transferSyntax != null) // we have found it
                    {
                    	// result 0: acceptance
                    	assoc.transferSyntaxes.add(new PresentationContextResponse(pc.version, transferSyntax, (byte) 0));
                    }
                    else
                    {
                    	// result 4: we couldn't find a transfer syntax that we support
                    	assoc.transferSyntaxes.add(new PresentationContextResponse(pc.version,
                    															   pc.getTransferSyntaxes().get(0),
                    															   (byte) 4));
                    }
                }
                else // result 3: we don't support this abstract syntax
                {
                	// The first proposed syntax is echoed here too. Its presence is guaranteed by
                	// the parse check.
                	assoc.transferSyntaxes.add(new PresentationContextResponse(pc.version,
			               													   pc.getTransferSyntaxes().get(0),
			               													   (byte) 3));
                }
            }
        }
        
        // set the scu/scp role selections if any
        assoc.userInfoItems = this.getRoleSelections();

		// STATE3 must be set before the accept is written, because write() rejects an accept in
		// any other state.
		assoc.setState(AssociationState.STATE3);

        // create an A-ASSOCIATE-AC PDU from our options
        AssociateAcPdu accept = new AssociateAcPdu(assoc);

        // write the A-ASSOCIATE-AC
        accept.write(assoc);
	}

    /**
     * Writes this AssociateRqPdu to an output stream.
     *
     * @param assoc   The association over which this PDU is to be sent.
     * @throws DicomDataException if an error occurs writing the PDU.
     */
    @Override
    void write(final Association assoc)
    	throws DicomDataException
    {
		// The same write serves both PDUs. An accept needs STATE3 and ends in STATE6; a request
		// needs STATE4 and ends in STATE5.
		if (this instanceof AssociateAcPdu)
		{
			if (assoc.getState() != AssociationState.STATE3)
			{
				throw new DicomDataException("unexpected state on receipt of A-ASSOCIATE Request primitive: " +
											 assoc.getState());
			}
		}
		else // A-Associate-RQ
		{
			if (assoc.getState() != AssociationState.STATE4)
			{
				throw new DicomDataException("unexpected state on receipt of A-ASSOCIATE Request primitive: " +
											 assoc.getState());
			}
		}
    	
        DataOutputStream output = assoc.output;

        super.writeHeader(output);

        try
        {
            // we've written the main header, so now write the AssociateRq-specific fields
            output.writeShort(((short) this.protocolVersion) & 0xFFFF);

            // write a 2-byte reserved field
            output.writeShort(0);

            // write the called AE Title
            byte[] b = this.calledAe.getBytes("UTF-8");
            // The title bytes are followed by zero bytes up to 16. A title encoding to 16 or more
            // bytes is written in full with no padding.
            output.write(b);
            for (int i = b.length; i < 16; i++)
            {
                output.write(0);
            }

            // write the calling AE Title
            b = this.callingAe.getBytes("UTF-8");
            output.write(b);
            for (int i = b.length; i < 16; i++)
            {
                output.write(0);
            }

            // write the reserved fields
            output.write(this.reserved); // the 32 reserved bytes

            // write out the application context name
            this.applicationContext.write(output);

            // write out the presentation context requests
            if (this.requestorContexts != null)
            	for (PresentationContext pc : this.requestorContexts)
            		if (pc != null)
            			pc.write(output);
            
            if (this.acceptorContexts != null)
            	for (PresentationContextResponse pc : this.acceptorContexts)
            		if (pc != null)
            			pc.write(output);
            
            // write out the user information items
            this.userInfo.write(output);

            if (DicomDebug.servicesDebug)
            	DicomDebug.printDebug("DUL","Wrote PDU: " + this.toString());

        }
        catch (IOException ex)
        {
            throw new DicomDataException(ex.getMessage() + " writing PDU " + this.toString());
        }

		// The state changes only after the whole PDU was written without an exception.
		if (this instanceof AssociateAcPdu)
			assoc.setState(AssociationState.STATE6);
		else  // the A-ASSOCIATE-RQ
			assoc.setState(AssociationState.STATE5);
    }
	
    /**
     * Return a human-readable String representation of this PDU.
     *
     * @return the string.
     */
    public String toString()
    {
        StringBuilder text = new StringBuilder(this.pduType.toString() + " PDU" +
			" version " + this.protocolVersion);
    	text.append(" length " + this.length + Platform.LINE_SEPARATOR);
    	text.append("called AE=" + this.calledAe +
			" calling AE=" + this.callingAe + Platform.LINE_SEPARATOR);
    	// String.valueOf prints "null" for a missing context instead of throwing.
    	text.append(String.valueOf(this.applicationContext) + Platform.LINE_SEPARATOR);

        // Null entries are shown as placeholders rather than skipped, so gaps in the lists are
        // visible in the log.
        for (PresentationContext pc : this.requestorContexts)
    		if (pc != null)
    			text.append(pc.toString() + Platform.LINE_SEPARATOR);
        	else
        		text.append("<NULL REQUESTOR PRESENTATION CTX>" + Platform.LINE_SEPARATOR);
        
        for (PresentationContextResponse pc : this.acceptorContexts)
    		if (pc != null)
    			text.append(pc.toString() + Platform.LINE_SEPARATOR);
    		else
        		text.append("<NULL ACCEPTOR PRESENTATION CTX>" + Platform.LINE_SEPARATOR);
        
    	// A missing user information item prints as "null" instead of throwing.
    	text.append(String.valueOf(this.userInfo));

        return text.toString();
	}
	
}
