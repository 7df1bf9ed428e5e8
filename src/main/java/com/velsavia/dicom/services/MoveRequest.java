package com.velsavia.dicom.services;

import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.Association;
import com.velsavia.dicom.association.DicomNode;

/**
 * A DICOM C-MOVE-RQ message.
 */
public class MoveRequest
   extends RequestMessage2
{
   /**
    * Command Field element with the C-MOVE-RQ code, built once and passed to every instance.
    */
   private static final DicomElement commandTemplate;
   static
   {
      try
      {
         commandTemplate = new DicomElement(DicomTag.TAG_0000_0100, CommandField.C_MOVE_RQ.value);
      }
      catch (DicomException e)
      {
         throw new InternalError(e.getMessage());
      }
   }

   /**
    * Construct a C-MOVE-RQ from the parameters.
    *
    * @param association     the C-MOVE Association.
    * @param abstractSyntax  the abstract syntax UID to be asked for.
    * @param data            the {@link com.velsavia.dicom.DCMObject} to be searched for, or <code>null</code>.
    * @param moveDestination the node which is to accept the results of the move request from the SCP.
    * @throws DCMValueException  if one of the DICOM tag's parameters is invalid.
    * @throws DCMDecodeException if there was a problem determining the class to use for the data.
    * @throws DicomValueException if an element value could not be set.
    */
   public MoveRequest(final Association association,
                      final Uid abstractSyntax,
                      final DCMObject data,
                      final DicomNode moveDestination)
      throws DCMValueException, DCMDecodeException, DicomValueException
   {
      super(association, abstractSyntax, commandTemplate);
      // Both constructors put the priority element into the command, including one built from a received
      // command.
      replaceElement(priority);
      // Move Destination holds the AE title of moveDestination, with null character sets.
      // moveDestination must not be null here.
      DicomElement pixelDataProviderElement =
         new DicomElement(DicomTag.TAG_0000_0600, moveDestination.getAeTitle(), (DicomCharacterSet[])null);
      replaceElement(pixelDataProviderElement);
      // setDataSet also sets Data Set Type to 258, or to 257 when data is null.
      setDataSet(data);
   }

   /**
    * Construct a C-MOVE-RQ object from a command.
    *
    * @param command the command data set object, which is not copied.
    */
   public MoveRequest(final DCMObject command)
   {
      super(command);
      replaceElement(priority);
   }
}
