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
 * A "C-GET" request message to be sent to an SCP.
 *
 */
public class GetRequest extends RequestMessage2
{
    /**
     * the C_GET_RQ element to add to the command set.
     */
    private final static DicomElement getCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        // The shared C-GET-RQ element is built once. A DicomException becomes InternalError and
        // fails class loading.
        DicomElement tempEl = null;
        try
        {
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_GET_RQ.value);
        }
        catch (DicomException e)
        {
            // should never get this exception
            throw new InternalError(e.getMessage());
        }
        getCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association           the Association information to use.
     * @param affectedSopClassUid   the UID of the SOP Class to which this get applies.
     * @param identifierDataSet     DICOM dataset containing identifiers to search by.
     */
    public GetRequest
    (
            Association association,
            Uid affectedSopClassUid,
            DCMObject identifierDataSet
    )
            throws DCMValueException, DCMDecodeException, DicomValueException
    {
        super(association, affectedSopClassUid, getCommand);
        // Priority is set after super(), replacing any priority element already present.
        this.replaceElement(priority);
        // Unlike FindRequest, no character set element is added; the data set is sent as given.
        this.setDataSet(identifierDataSet);
    }

    /**
     * Constructor for incoming <code>GetRequest</code> messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public GetRequest(DCMObject commandSet)
    {
        super(commandSet);
        // An incoming command set's priority element, if any, is replaced by this one.
        this.replaceElement(priority); // always present
    }

} // class GetRequest
