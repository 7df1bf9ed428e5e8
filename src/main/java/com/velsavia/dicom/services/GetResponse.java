package com.velsavia.dicom.services;

import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;

import java.io.File;

/**
 * The response to a C-GET-RQ, carrying the status, an optional comment and the sub-operation counts.
 *
 */
public class GetResponse extends ResponseMessage
{
    /**
     * the C_GET_RSP element to add to the command set.
     */
    private static final DicomElement getResponseCommand;

	/*
     * static initialiser - run before instances are created.
	 */
    static
    {
        DicomElement tempEl = null;
        try
        {
            // A DicomException when building the shared element becomes InternalError, failing
            // class loading.
            tempEl = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_GET_RSP.value);
        }
        catch (DicomException e)
        {
            // should never get this exception
            throw new InternalError(e.getMessage());
        }
        getResponseCommand = tempEl;
    }

    /**
     * Constructor.
     *
     * @param association           the Association on which to send this response.
     * @param presentationContextId the ID of the associated
     * Presentation Context.
     * @param messageId             the ID of the original GET request message to which
     * this response message is related.
     * @param results               a DICOM object containing the results of the query; may be <code>null</code>.
     * @param status                the Status of the operation.
     * @param errorComment          a suggested, human-readable comment describing the error, if any; can be <code>null</code>.
     */
    public GetResponse(Association association, short presentationContextId,
                       int messageId, DCMObject results, DCMStatus status, String errorComment)
            throws DCMValueException, DCMDecodeException, DicomDataException
    {
        // All four sub-operation counts start at zero after the status is set.
        super(association, presentationContextId,
                Integer.valueOf(messageId), getResponseCommand, status,
                errorComment);

        // Set the dataset:
        this.setDataSet(results);

        // initialise sub-operations counts totals to zero:
        this.setSubOperationCounts(0, 0, 0, 0);
    }

    /**
     * Constructor for incoming {@link GetResponse} messages.
     * <p>
     * Assumes that the command set is present.
     *
     * @param commandSet the command set to create from.
     */
    public GetResponse(DCMObject commandSet)
    {
        super(commandSet);
    }

    /**
     * Writes this {@link ResponseMessage} object out to a {@link Association}.
     * <p>
     * If the message has a dataset that points to a disk file, then this is read from the disk and added to the
     * dataset prior to writing.
     *
     * @param association the Association to write out on.
     */
    @Override
    public void writeTo(Association association)
            throws DicomDataException
    {
        // The search-result data set is detached so it can be swapped for the file contents just
        // for this write. It is restored after super.writeTo, whether or not the write succeeds.
        DCMObject dataset = this.getDataSet();
        this.setDataSet((DCMObject)null);

        try
        {
	        /*
	         * If there is a dataset, assume that it is the form returned from a search and may point to a disk file:
	         */
            if (dataset != null)
            {
                // The source string holds the disk path of the matched object. Null or empty means
                // no path.
                String fileName = dataset.getSource();
                if (fileName != null && fileName.length() > 0)
                {
                    File file = new File(fileName);
                    if (file.exists())
                    {
                        if (file.canRead())
                        {
                            try
                            {
                                DCMObject diskObject;

	                            /*
		                         * read the image and set the SOP instance and SOP class UIDs of the response
		                         * to match the SOP instance on disk.
	                             */
                                try
                                {
                                    // The file is read with its file meta header first. A
                                    // FileMetaException falls back to a plain object read.
                                    diskObject = new DCMImage(file, Boolean.TRUE);
                                }
                                catch (FileMetaException fileMetaEx)
                                {
                                    diskObject = new DCMObject(file);
                                }
	                            // The SOP instance UID found on disk goes into the command set, so
	                            // the response names the object actually sent.
	                            DicomElement sopInstanceUidEl = diskObject.lookupElement(DicomTag.TAG_0008_0018);
	                            if (sopInstanceUidEl != null)
		                            replaceElement(new DicomElement(DicomTag.TAG_0000_1000,
		                                                           sopInstanceUidEl.getUid()));
	                            DicomElement sopClassUidEl = diskObject.lookupElement(DicomTag.TAG_0008_0016);
	                            // A failure reading the class UID is only logged. The response is
	                            // still sent with its previous SOP class UID.
	                            try
	                            {
		                            if (sopClassUidEl != null)
		                            {
			                            Uid sopClassUid = sopClassUidEl.getUid();
			                            if (sopClassUid != null)
				                            this.setSopClassUid(sopClassUid);
		                            }
	                            }
	                            catch (DicomException x)
	                            {
		                            if (DicomDebug.servicesDebug)
		                                DicomDebug.printDebug("DUL",
		                                                      "WARNING: Affected SOP Class UID not found for GetResponse.");
	                            }

                                // The object read from disk replaces the search result as the data
                                // set to be written.
                                this.setDataSet(diskObject);
                            }
                            catch (FileMetaException | AbstractDicomException fileMetaEx)
                            {
	                            // In every failure branch the status becomes UNABLE_TO_PROCESS
	                            // with a comment. The response is still written, with no data set
	                            // attached.
	                            this.setStatus(DCMStatus.UNABLE_TO_PROCESS, "C-GET: " + fileMetaEx.getMessage());
                            }
                        }
                        else // cannot read the file
                            this.setStatus(DCMStatus.UNABLE_TO_PROCESS, "C-GET image disk file " + fileName + " is not readable");
                    }
                    else // file doesn't exist
                        this.setStatus(DCMStatus.UNABLE_TO_PROCESS, "C-GET image disk file " + fileName + " does not exist");
                }
                else // database search results didn't contain the path to the file on disk
                    this.setStatus(DCMStatus.UNABLE_TO_PROCESS, "C-GET database search result does not contain path to image on disk");
            }

            // now write the response out as usual:
            super.writeTo(association);
        }
        catch (DicomDataException e)
        {
            throw e;
        }
        catch (AbstractDicomException e)
        {
            // ignored
        }
        finally
        {
            // and reset the dataset:
            this.setDataSet(dataset);
        }
    } // writeTo(Association)

} // class GetResponse
