package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.association.Association;

/**
 * Default class for C-STORE-RSP messages.
 *
 */
public class StoreResponse extends ResponseMessage
{
  /**
   * Default value for the command field.
   */
  private static final DicomElement commandField;

  /**
   * Built once at class load; a failure becomes an InternalError.
   */
  static
  {
    try
    {
      commandField = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_STORE_RSP.value);
    }
    catch (DCMDecodeException e)
    {
      throw new InternalError(e.getMessage());
    }
    catch (DCMValueException e)
    {
      throw new InternalError(e.getMessage());
    }
  }


  /**
   * Constructor for a C-STORE-RSP message.
   *
   * @param association  the association object to which this C-STORE-RSP message belongs.
   * @param presentationContextID the presentation context ID of this service.
   * @param messageID    the message ID.
   * @param status       the {@link DCMStatus} object containing the status.
   * @param errorComment an optional error comment for status values in the range Exxx.
   */
  public StoreResponse(Association association, short presentationContextID, int messageID, DCMStatus status, String errorComment)
          throws DCMValueException, DCMDecodeException, DicomDataException
  {
    // The int message ID is boxed, so the null check in the superclass can never fire here.
    super(association, presentationContextID, messageID, StoreResponse.commandField, status, errorComment);

    // use association's command message to get the Affected SOP Instance UID:
    DicomElement e = association.commandMessage.lookupElement(DicomTag.TAG_0000_1000);
    // The instance UID is taken from the association's current command message, so that message
    // must be the request being answered and must not be null. If the UID is missing the
    // constructor throws, even though the status has already been set.
    if (e != null)
    {
      this.replaceElement(e);
    }
    else
    {
      if (DicomDebug.upperLayerDebug) DicomDebug.printDebug("SRV", "StoreResponse: Affected SOP Instance UID not present in command.");
      throw new DicomDataException("Affected SOP Instance UID not present in command");
    }

    return;
  }

  /**
   * Constructor for a C-STORE-RSP message already made from a DCMObject.
   *
   * @param messageObject the DCMObject from which the message is to be constructed.
   */
  public StoreResponse(DCMObject messageObject)
  {
    super(messageObject);
    return;
  }

} // end of class StoreResponse
