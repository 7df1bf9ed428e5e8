package com.velsavia.dicom.services;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.association.Association;

/**
 * An C-ECHO response message to an {@link EchoRequest}.
 *
 */
public class EchoResponse extends ResponseMessage
{
    /**
     * the C_ECHO_RSP element to add to the command set.
     */
    private static final DicomElement echoResponseCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        // The shared C-ECHO-RSP element is built once for all responses.
        DicomElement tempEl = null;
        try
        {
            // Either declared exception becomes InternalError, so class loading fails rather than
            // leaving the element null.
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_ECHO_RSP.value);
        }
        catch (DCMDecodeException x)
        {
            // should never get this exception
            throw new InternalError(x.getMessage());
        }
        catch (DCMValueException x)
        {
            // should never get this exception
            throw new InternalError(x.getMessage());
        }
        echoResponseCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association           the Association on which to send this response.
     * @param presentationContextId the ID of the associated
     * Presentation Context.
     * @param messageId             the ID of the original Echo request message to which
     * this response message is related.
     */
    public EchoResponse(Association association,
                        short presentationContextId, int messageId)
            throws DCMValueException, DCMDecodeException, DicomDataException
    {
        // Every echo response is built with SUCCESS and no error comment. The message ID is boxed
        // because the superclass takes an Integer.
        super(association, presentationContextId, Integer.valueOf(messageId),
                echoResponseCommand, DCMStatus.SUCCESS, (String)null);
    }

    /**
     * Constructor for incoming {@link EchoResponse} messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public EchoResponse(DCMObject commandSet)
    {
        super(commandSet);
    }

} // class EchoResponse
