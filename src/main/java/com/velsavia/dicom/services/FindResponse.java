package com.velsavia.dicom.services;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.association.Association;

/**
 * A C-FIND response message which contains the result of a C-FIND request.
 *
 */
public class FindResponse extends ResponseMessage
{
    /**
     * the C_FIND_RSP element to add to the command set.
     */
    private static final DicomElement findResponseCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        // The shared C-FIND-RSP element is built once. A DicomException becomes InternalError and
        // fails class loading.
        DicomElement tempEl = null;
        try
        {
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_FIND_RSP.value);
        }
        catch (DicomException e)
        {
            // should never get this exception
            throw new InternalError(e.getMessage());
        }
        findResponseCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association           the Association on which to send this response.
     * @param presentationContextId the ID of the associated
     * Presentation Context.
     * @param messageId             the ID of the original FIND request message to which
     * this response message is related.
     * @param results               a DICOM object containing the results of the query; may be <code>null</code>.
     * @param status                the Status of the operation.
     * @param errorComment          a suggested, human-readable comment describing the error, if any; can be <code>null</code>.
     */
    public FindResponse(Association association, short presentationContextId,
                        int messageId, DCMObject results, DCMStatus status, String errorComment)
            throws DCMValueException, DCMDecodeException, DicomDataException
    {
        // The status and optional comment are passed straight to the superclass. The message ID is
        // boxed to Integer.
        super(association, presentationContextId,
                Integer.valueOf(messageId), findResponseCommand, status,
                errorComment);

        // results may be null, per the constructor contract, and is passed through unchanged.
        this.setDataSet(results);
    }

    /**
     * Constructor for incoming {@link FindResponse} messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public FindResponse(DCMObject commandSet)
    {
        super(commandSet);
    }

} // class FindResponse
