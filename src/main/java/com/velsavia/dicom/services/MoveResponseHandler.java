package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.Uid;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * A handler for C-MOVE-RSP data objects: each data set is passed to the owner of the request.
 *
 */
public class MoveResponseHandler extends ObjectHandler
{
    /**
     * Constructor.
     *
     * @param owner     the owner of this handler.
     * @param logStream an optional PrintStream to write logging info to.
     */
    public MoveResponseHandler(RequestOwner owner, PrintStream logStream)
    {
        super(owner, logStream);
    }

    /**
     * Handles the {@link ByteArrayOutputStream} containing a C-MOVE-RSP DCM dataset.
     *
     * @param commandSet     the command set corresponding to this data set.
     * @param baos           the stream containing encoded data.
     * @param transferSyntax the transfer syntax used to encode the data object.
     */
    @Override
    public void handleDataObject(DCMObject commandSet,
                                 ByteArrayOutputStream baos, Uid transferSyntax)
    {
        if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "move response data set of " + baos.size() + " bytes");
        this.owner.createDataObject(commandSet, baos, transferSyntax);
    } // handleDataObject

} // MoveResponseHandler
