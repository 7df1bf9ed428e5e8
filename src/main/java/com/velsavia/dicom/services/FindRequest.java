package com.velsavia.dicom.services;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;

/**
 * A "C-FIND" request message to be sent to an SCP.
 *
 */
public class FindRequest extends RequestMessage2
{

    /**
     * FIND level "PATIENT".
     */
    public static final String PATIENT_LEVEL = "PATIENT";

    /**
     * FIND level "STUDY".
     */
    public static final String STUDY_LEVEL = "STUDY";

    /**
     * FIND level "SERIES".
     */
    public static final String SERIES_LEVEL = "SERIES";

    /**
     * FIND level "IMAGE".
     */
    public static final String IMAGE_LEVEL = "IMAGE";

    /**
     * the C_FIND_RQ element to add to the command set.
     */
    private static final DicomElement findCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        // The shared C-FIND-RQ element is built once. A DicomException becomes InternalError and
        // fails class loading.
        DicomElement tempEl = null;
        try
        {
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_FIND_RQ.value);
        }
        catch (DicomException e)
        {
            // should never get this exception
            throw new InternalError(e.getMessage());
        }
        findCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association           the Association information to use.
     * @param affectedSopClassUid   the UID of the SOP Class to which this find applies.
     * @param identifierDataSet     DICOM dataset containing identifiers to search by.
     */
    public FindRequest
    (
            Association association,
            Uid affectedSopClassUid,
            DCMObject identifierDataSet
    )
            throws DCMValueException, DCMDecodeException, DicomValueException
    {
        super(association, affectedSopClassUid, findCommand);
        // Priority is set after super(), so it replaces any priority element already in the
        // command set.
        this.replaceElement(priority);

        // identifierDataSet must not be null. The caller's object is changed in place when it
        // lacks the character set element; an existing one is kept unchanged.
        if (identifierDataSet.lookupElement(DicomTag.TAG_0008_0005) == null)
        {
	        /*
	         * if the character set element is absent, add one with the UTF-8 character set.
	         */
            identifierDataSet.replaceElement(new DicomElement(DicomTag.TAG_0008_0005, DicomCharacterSet.UTF_8.getDescription(),
                    (DicomCharacterSet[])null));
        }

        // The identifier data set travels as this request's data set.
        this.setDataSet(identifierDataSet);
    }

    /**
     * Constructor for incoming <code>FindRequest</code> messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public FindRequest(DCMObject commandSet)
    {
        super(commandSet);
        // An incoming command set's own priority element, if present, is replaced by this one.
        this.replaceElement(priority);
    }

} // class FindRequest
