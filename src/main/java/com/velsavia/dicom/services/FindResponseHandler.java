package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.Uid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * A handler for C-FIND-RSP data objects.
 *
 */
public class FindResponseHandler extends ObjectHandler
{
    /**
     * Constructor.
     *
     * @param owner     the owner of this handler.
     * @param logStream an optional PrintStream to write logging info to.
     */
    public FindResponseHandler(RequestOwner owner, PrintStream logStream)
    {
        // The owner given here receives every decoded response.
        super(owner, logStream);
    }

    /**
     * Handles the {@link ByteArrayOutputStream} containing a C-FIND-RSP DCM dataset.
     *
     * @param commandSet    the command set corresponding to this data set.
     * @param baos          the stream containing encoded data.
     * @param transferSyntax the transfer syntax used to encode the data object.
     * @throws DicomDataException if there was some other problem decoding the DCM dataset.
     * @throws IOException if there was an IOException reading the data.
     */
    @Override
    public void handleDataObject(DCMObject commandSet,
                                 ByteArrayOutputStream baos, Uid transferSyntax)
            throws DicomDataException, IOException
    {
        // The base-class helper decodes the buffered bytes with the given transfer syntax.
        DCMObject dataObject = createDataObject(commandSet, baos, transferSyntax);
        // The whole object is turned into text only when debugging is on.
        if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "find response is " + dataObject);

        // The owner must be non-null here, since each decoded response goes straight to it.
        this.owner.handleFindResponse(dataObject);
    } // handleDataObject

} // FindResponseHandler
