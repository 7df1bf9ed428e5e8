package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.Uid;

import java.io.ByteArrayOutputStream;

/**
 * The owner of a DICOM service request: it receives the data objects that come back from the
 * remote node while the request's association runs (see {@link ObjectHandler}).
 */
public interface RequestOwner
{
	/**
	 * Handles a data object returned in a C-FIND-RSP message.
	 *
	 * @param object the decoded data object.
	 */
	void handleFindResponse(DCMObject object);

	/**
	 * Handles a data set returned in a C-GET-RSP message.
	 *
	 * @param command        the command set corresponding to the data set.
	 * @param objectBytes    the encoded data set.
	 * @param transferSyntax the transfer syntax used to encode the data set.
	 */
	void handleDataObject(DCMObject command, ByteArrayOutputStream objectBytes, Uid transferSyntax);

	/**
	 * Handles a data set returned in a C-MOVE-RSP message.
	 *
	 * @param command        the command set corresponding to the data set.
	 * @param objectBytes    the encoded data set.
	 * @param transferSyntax the transfer syntax used to encode the data set.
	 */
	void createDataObject(DCMObject command, ByteArrayOutputStream objectBytes, Uid transferSyntax);
}
