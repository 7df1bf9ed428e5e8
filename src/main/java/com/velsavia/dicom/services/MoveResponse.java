package com.velsavia.dicom.services;

import com.velsavia.apps.convert.ImageSender;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;

/**
 * A DICOM C-MOVE-RSP message.
 */
public class MoveResponse
   extends ResponseMessage
{
   /**
    * Command Field element with the C-MOVE-RSP code, built once and shared by all instances.
    */
   private static final DicomElement commandTemplate;
   static
   {
      try
      {
         commandTemplate = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_MOVE_RSP.value);
      }
      catch (DicomException e)
      {
         throw new InternalError(e.getMessage());
      }
   }

   /**
    * Only the parameter constructor sets a destination. A response built from a received command
    * holds null.
    */
   private final DicomNode moveDestination;

   /**
    * Construct a C-MOVE-RSP from the parameters.
    *
    * @param association the C-MOVE Association.
    * @param contextID   the negotiated context ID.
    * @param messageID   the message ID sent by the client.
    * @param data        the {@link com.velsavia.dicom.DCMObject} data set of the response, or null if none.
    * @param moveDest    the destination of the images to be moved.
    * @param status      the status of the response.
    * @param errorText   any error text to be inserted into the Error Comment field, in the case of an error status.
    * @throws DCMValueException  if one of the DICOM tag's parameters is invalid.
    * @throws DCMDecodeException if there was a problem determining the class to use for the data.
    * @throws DicomDataException if the response could not be built.
    */
   public MoveResponse(final Association association,
                       final short contextID,
                       final int messageID,
                       final DCMObject data,
                       final DicomNode moveDest,
                       final DCMStatus status,
                       final String errorText)
      throws DCMValueException, DCMDecodeException, DicomDataException
   {
      super(association, contextID, messageID, commandTemplate, status, errorText);
      setDataSet(data);
      // Every new response starts with all four sub-operation counts at zero.
      setSubOperationCounts(0, 0, 0, 0);

      this.moveDestination = moveDest;

      if (data != null)
      {
         // The response's SOP Class UID is taken from the data set's Media Storage SOP Class UID.
         // A decode failure only logs a warning and leaves the UID unset.
         DicomElement sopInstanceUidElement = data.lookupElement(DicomTag.TAG_0002_0002);
         try
         {
            if (sopInstanceUidElement != null)
            {
               Uid sopClassUid = sopInstanceUidElement.getUid();
               if (sopClassUid != null)
                  setSopClassUid(sopClassUid);
            }
         }
         catch (DCMException e)
         {
            if (DicomDebug.servicesDebug)
               DicomDebug.printDebug("DUL", "WARNING: SOP Class UID not found for MoveResponse.");
         }
      }
   }

   /**
    * Construct a C-MOVE-RSP from a DICOM command data set.
    *
    * @param command the {@link com.velsavia.dicom.DCMObject} which is the result of executing the command.
    */
   public MoveResponse(final DCMObject command)
   {
      super(command);
      this.moveDestination = null;
   }

   /**
    * Sends the image file named as the source of this message's data set to the move destination.
    * <p>
    * The image is sent over a C-STORE association using {@link com.velsavia.apps.convert.ImageSender}.
    *
    * @param association the C-MOVE-RQ association.
    * @throws DCMValueException  if there was a problem establishing a new tag.
    * @throws DCMDecodeException if the data in the query could not be decoded as character data.
    * @throws DicomDataException if there was a problem reading or sending the image.
    */
   public void executeMove(final Association association)
      throws DCMValueException, DCMDecodeException, DicomDataException
   {
      // The data set here is a query result whose source names an image file. It is removed before
      // sending, so the returned C-MOVE-RSP carries no data set.
      DCMObject query = getDataSet();
      setDataSet(null); // no data set in returned C_MOVE_RSP.
      if (query != null)
      {
         String imagePathName = query.getSource();
         String dataErrorMsg = null;  // error with the data _after_ querying has been done
         // A missing path, a missing file or an unreadable file is kept in dataErrorMsg and thrown
         // after this block.
         if (imagePathName == null || imagePathName.length() <= 0)
            dataErrorMsg = "C-MOVE database search result does not contain path to image on disk";
         else
         {
            File imageFile = new File(imagePathName);
            if (!imageFile.exists())
               dataErrorMsg = "C-MOVE image disk file " + imagePathName + " does not exist";
            else
            {
               if (!imageFile.canRead())
                  dataErrorMsg = "C-MOVE image disk file " + imagePathName + " is not readable";
            }

            if (dataErrorMsg == null)
            {
               try
               {
                  DCMObject dicomObject = null;
                  try
                  {
                     // The file is read as an image first. On FileMetaException it is read as a
                     // plain DICOM object, and a FileMetaException from that second read is
                     // reported by the outer catch.
                     dicomObject = DCMImage.getInstance(imageFile);
                  }
                  catch (FileMetaException e)
                  {
                     dicomObject = DCMObject.getInstance(imageFile);
                  }

                  // set the affected SOP instance UID from the image's SOP instance UID:
                  DicomElement sopInstanceElement = dicomObject.lookupElement(DicomTag.TAG_0002_0003);
                  // The Affected SOP Instance UID is copied from the file's Media Storage SOP
                  // Instance UID. When that element is absent, any earlier value stays.
                  if (sopInstanceElement != null)
                  {
                     DicomElement affectedSopInstanceElement = new DicomElement(DicomTag.TAG_0000_1000,
                                                                                sopInstanceElement.getUid());
                     replaceElement(affectedSopInstanceElement);
                  }

                  DicomElement sopClassElement = dicomObject.lookupElement(DicomTag.TAG_0002_0002);
                  try
                  {
                     if (sopClassElement != null)
                     {
                        Uid sopClassUid = sopClassElement.getUid();
                        if (sopClassUid != null)
                           setSopClassUid(sopClassUid);
                     }
                  }
                  catch (DCMException e)
                  {
                     if (DicomDebug.servicesDebug)
                        DicomDebug.printDebug("DUL", "WARNING: Affected SOP Class UID not found for MoveResponse.");
                  }

                  // get the priority:
                  DicomElement priorityElement = lookupElement(DicomTag.TAG_0000_0700);
                  // Priority is read from this response's own command, not from the file. A
                  // missing or undecodable value gives 0.
                  int priority = 0;
                  if (priorityElement != null)
                     try
                     {
                        priority = priorityElement.getLong().intValue();
                     }
                     catch (DCMDecodeException e)
                     {
                        priority = 0;
                     }

                  // create an ImageSender and send the data to the designated node:
                  try
                  {
                     // The local and remote titles of the C-MOVE association are passed on to the
                     // sender that carries out the C-STORE.
                     ImageSender sender = new ImageSender(dicomObject, imageFile.toString(), null, null, null, null, null,
                                                          this.moveDestination, association.getLocalTitle(), association.getRemoteTitle(),
                                                          priority, 60000, false);
                     // The sender runs as its own thread at minimum priority. join() blocks until
                     // it ends, so executeMove returns only after the store has finished or
                     // failed.
                     sender.setPriority(Thread.MIN_PRIORITY);
                     sender.start();
                     sender.join();

                     // The sender reports failure through its exit status instead of throwing, so
                     // the status is checked after join; a failure may carry no message.
                     if (sender.getExitStatus() != ExitStatus.NORMAL)
                        throw new DicomDataException(sender.getErrorMessage() != null ? sender.getErrorMessage() : "send failed");
                  }
                  catch (CancelledException e)
                  {
                     throw new DicomDataException(e.getMessage());
                  }
                  catch (InterruptedException e)
                  {
                     throw new DicomDataException("interrupted");
                  }
               }
               catch (FileMetaException e)
               {
                  throw new DicomDataException("C-MOVE: " + e.getMessage());
               }
               catch (InvalidArgumentException e)
               {
                  throw new DicomDataException(e.getMessage());
               }
            }
         }

         // Raised here for a path or file problem found before any send was attempted.
         if (dataErrorMsg != null)
            throw new DicomDataException(dataErrorMsg);

      }
   }
}
