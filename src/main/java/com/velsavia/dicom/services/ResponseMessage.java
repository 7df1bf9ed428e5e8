package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;

/**
 * The parent class for C-STORE, C-FIND, C-GET and C-MOVE response messages.
 *
 */
public abstract class ResponseMessage extends RequestMessage
{
  /**
   * Protected constructor for use by sub-classes.
   *
   * @param association   the association object used to open the channel.
   * @param presentationContextID the presentation context ID of this service.
   * @param messageID     the message ID, or null if missing.
   * @param commandDefn   the value of the command field.
   * @param status        the {@link DCMStatus} object containing the status code.
   * @param errorComment  an optional error comment for status values in the range Exxx.
   */
  protected ResponseMessage(Association association, short presentationContextID, Integer messageID,
                            DicomElement commandDefn, DCMStatus status, String errorComment)
          throws DCMValueException, DCMDecodeException, DicomDataException
  {
    // A null message ID is rejected right after the superclass is built, before the SOP class,
    // command or status elements are set.
    super(presentationContextID);

    if (messageID == null)
      throw new DicomDataException("Message ID not present in message");

    // The SOP class UID comes from the association's abstract syntax for this presentation
    // context, not from the request being answered.
    this.setSopClassUid(association.getAbstractSyntax(presentationContextID));

    // fill in missing elements:
    this.replaceElement(commandDefn);

    // Echoes the request's message ID so the peer can match this response to its request.
    this.replaceElement(new DicomElement(DicomTag.TAG_0000_0120, messageID.intValue()));

    this.setDataSet((DCMObject)null);

    // Status:
    this.setStatus(status, errorComment);

    return;
  }

  /**
   * Constructor for a ResponseMessage already made from binary data.
   *
   * @param object the DCMObject from which the Response Message is to be constructed.
   */
  protected ResponseMessage(DCMObject object)
  {
    super(object);
  }

  /**
   * Set the SOP class UID.
   *
   * @param uid the SOP class UID.
   */
  public void setSopClassUid(Uid uid)
  {
    try
    {
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_0002, uid));
    }
    catch (DCMDecodeException e)
    {
      // Checked exceptions are rethrown as InternalError, so callers need not declare them.
      throw new InternalError(e.getMessage());
    }
    catch (DCMValueException e)
    {
      throw new InternalError(e.getMessage());
    }
  }

  /**
   * Set the status of this response message.
   *
   * @param status       the {@link DCMStatus} object containing the status.
   * @param errorComment an optional error comment for status values in the range Exxx.
   */
  void setStatus(DCMStatus status, String errorComment)
  {
    try
    {
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_0900, status.code));
      // A null comment leaves any ErrorComment set earlier unchanged; only the status is replaced.
      if (errorComment != null)
      {
        // Comments are limited to 64 characters, the DICOM LO length limit. A 100-character
        // comment keeps characters 0 to 63 and silently drops the rest.
        if (errorComment.length() > 64)
          // truncate the error comment
          errorComment = errorComment.substring(0, 64);
        this.replaceElement(new DicomElement(DicomTag.TAG_0000_0902, errorComment, (DicomCharacterSet[])null));
      }
    }
    catch (DicomException ex)
    {
      throw new InternalError(ex.getMessage());
    }
  }

  /**
   * Set the sub-operation counts of this response.
   *
   * @param remaining the number of operations remaining.
   * @param completed the number of operations completed successfully.
   * @param failed    the number of operations failed.
   * @param warning   the number of operations warned.
   */
  public void setSubOperationCounts(int remaining, int completed, int failed, int warning)
  {
    try
    {
      // All four counts are replaced together on every call, and no range or consistency check is
      // made between them.
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1020, remaining));
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1021, completed));
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1022, failed));
      this.replaceElement(new DicomElement(DicomTag.TAG_0000_1023, warning));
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
}

// end of class ResponseMessage
