package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;

/**
 * Default class for C-STORE-RQ messages.
 *
 */
public class StoreRequest extends RequestMessage2
{
  /**
   * Default value for the command field.
   */
  private static final DicomElement commandField;

  /**
   * Built once at class load; a failure becomes an InternalError because no C-STORE-RQ can be
   * built without it.
   */
  static
  {
    try
    {
      commandField = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_STORE_RQ.value);
    }
    catch (DicomException ex)
    {
      throw new InternalError(ex.getMessage());
    }
  };

  /**
   * Build a C-STORE-RQ Message from a DCMObject.
   * The message is constructed from the data stored in the DCMObject. The data set is put into the PDV.
   *
   * @param association    the association object from which the presentation context can be derived.
   * @param affectedSopUid the UID of the Affected SOP Class.
   * @param originatorAETitle the AE Title of the source AE
   * @param originatorMessageID the original message ID for the message
   * @param dataSet        the DCMObject from which data are to be extracted.
   */
  public StoreRequest(Association association, Uid affectedSopUid,
                      String originatorAETitle, Integer originatorMessageID, DCMObject dataSet)
          throws DCMValueException, DCMDecodeException, DicomDataException, DicomValueException
  {
    // The superclass throws if the association has no presentation context for this SOP class,
    // before the data set is read.
    super(association, affectedSopUid, StoreRequest.commandField);

    // add message-specific command fields:
    this.replaceElement(RequestMessage2.commandDataSetType);

    this.replaceElement(RequestMessage.dataSetPresentElement);

    // look up the SOPInstanceUID in the DCMObject:
    DicomElement e = dataSet.lookupElement(DicomTag.TAG_0008_0018);
    // The data set must be non-null because it is dereferenced above. Without a SOP Instance UID
    // the request cannot name what it stores, so construction fails.
    if (e == null)
    {
      if (DicomDebug.upperLayerDebug) DicomDebug.printDebug("SRV", "StoreRequest: could not find SOP Instance UID in DCMObject to store");
      throw new DicomDataException("could not find SOP Instance UID in DCMObject to store");
    }
    // Copying the UID from the data set keeps the command's Affected SOP Instance UID the same as
    // the instance being sent.
    Uid affectedSopInstanceUid = e.getUid();
    this.replaceElement(new DicomElement(DicomTag.TAG_0000_1000, affectedSopInstanceUid));

    // The move originator fields are added only when given, so a plain C-STORE carries neither.
    if (originatorAETitle != null)
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1030, originatorAETitle, (DicomCharacterSet[])null));

    if (originatorMessageID != null)
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1031, originatorMessageID.intValue()));

    // Attached last, replacing the null data set set by the superclass.
    this.setDataSet(dataSet);

    return;
  }

  /**
   * Constructs a C-STORE-RQ MessageRequest from binary data.
   *
   * @param object the DCMObject from which the RequestMessage is to be constructed.
   */
  public StoreRequest(DCMObject object)
  {
    // Even a message decoded from binary data gets the default command data set type, replacing
    // any decoded value.
    super(object);

    // add message-specific command fields:
    this.replaceElement(RequestMessage2.commandDataSetType);

    return;
  }

} // end of class StoreRequest
