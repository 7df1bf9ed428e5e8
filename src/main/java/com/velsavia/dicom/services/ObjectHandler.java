package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.Uid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PushbackInputStream;

/**
 * An abstract class that creates a DICOM object from a stream of bytes.
 */
public abstract class ObjectHandler
{
   /**
    * The owner of the request for which this object handler is operating.
    */
   RequestOwner owner;

   /**
    * Optional print stream to write log messages to.
    */
   PrintStream logStream = null;

   /**
    * Construct an ObjectHandler object with reference back to the owner of the request.
    *
    * @param owner       the owner of the request.
    * @param logStream   optional print stream for log messages.
    */
   ObjectHandler(final RequestOwner owner,
           final PrintStream logStream)
   {
      // owner may be null, as it is for ImageWriterHandler.
      this.owner = owner;
      this.logStream = logStream;
   }

   /**
    * Handles incoming byte data.
    *
    * @param command        the command for this request.
    * @param objectBytes    the data set for this request.
    * @param transferSyntax the transfer syntax of the presentation context of the exchange.
    * @throws DicomDataException if the data could not be handled.
    * @throws IOException if there was any problem writing the data to disk.
    */
   public abstract void handleDataObject(final DCMObject command,
                                         final ByteArrayOutputStream objectBytes,
                                         final Uid transferSyntax)
           throws DicomDataException, IOException;

   /**
    * Creates a DICOM object from a ByteArrayOutputStream.
    *
    * @param command     the command data set.
    * @param objectBytes stream to be parsed.
    * @param imageSyntax the transfer syntax of the presentation context in which the stream data was sent on.
    * @throws DicomDataException if the input stream could not be parsed.
    * @throws IOException        if there was a problem reading or closing the input stream.
    */
   static DCMObject createDataObject(final DCMObject command,
                                     final ByteArrayOutputStream objectBytes,
                                     final Uid imageSyntax)
           throws DicomDataException, IOException
   {
      DCMObject dataSet = null;
      // toByteArray returns a copy, so a later write to or close of objectBytes does not affect
      // parsing.
      byte[] objectBytesArray = objectBytes.toByteArray();
      // The 4-byte pushback buffer allows up to four bytes to be unread while parsing.
      // Try-with-resources closes the stream even when parsing throws.
      try (PushbackInputStream pushbackIS = new PushbackInputStream(new ByteArrayInputStream(objectBytesArray), 4))
      {
         // A FileMetaException becomes DicomDataException, while an IOException passes through to
         // the caller.
         dataSet = new DCMObject(pushbackIS, imageSyntax, true);
      }
      catch (FileMetaException e)
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", e.getMessage() + " in ObjectHandler.createDataObject()");
         throw new DicomDataException(e.getMessage() + " in ObjectHandler.createDataObject()");
      }

      // Not null when reached, since the constructor either returns an object or throws.
      return dataSet;
   }
}
