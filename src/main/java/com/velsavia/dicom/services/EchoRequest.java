package com.velsavia.dicom.services;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;

/**
 * A "C-ECHO" (verification service message) request message to be sent to an SCP.
 *
 */
public class EchoRequest extends RequestMessage2
{
    /**
     * the C_ECHO_RQ element to add to the command set.
     */
    private static final DicomElement echoCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        // The shared C-ECHO-RQ element is built once. A DicomException becomes InternalError, so
        // class loading fails instead of leaving echoCommand null.
        DicomElement tempEl = null;
        try
        {
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_ECHO_RQ.value);
        }
        catch (DicomException ex)
        {
            // should never get this exception
            throw new InternalError(ex.getMessage());
        }
        echoCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association the Association information to use.
     */
    public EchoRequest(Association association)
            throws DCMValueException, DCMDecodeException, DicomValueException
    {
        // The superclass adds the command element and the verification SOP class UID. No priority
        // element or data set is added here.
        super(association, Uid.verificationSopClass, echoCommand);
    }

    /**
     * Constructor for incoming <code>EchoRequest</code> messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public EchoRequest(DCMObject commandSet)
    {
        super(commandSet);
    }

} // class EchoRequest
