package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Rejection Reason that indicates why the rejection occurred.
 * This field has different values, depending on whether the source is the ACSE or the Presentation service provider,
 * or the Service User . This class accommodates that by reading and interpreting the byte value depending on
 * the source.
 * If the data cannot be parsed into a valid Rejection Reason, it will be set to INVALID_REASON.
 *
 */
enum RejectReason
{
   INVALID_REASON("Invalid reason", (byte) 0x00),

   // reasons for ACSE-related Rejections
   NO_REASON("No reason given", (byte) 0x01),
   APPLICATION_CONTEXT_NAME_NOT_SUPPORTED("Application context name not supported", (byte) 0x02),
   CALLING_AE_TITLE_NOT_RECOGNISED("Calling AE title not recognised", (byte) 0x03),
   CALLED_AE_TITLE_NOT_RECOGNISED("Called AE title not recognised", (byte) 0x07),
   PROTOCOL_VERSION_NOT_SUPPORTED("Protocol version not supported", (byte) 0x02),

   // reasons for Presentation Service Rejections
   TEMPORARY_CONGESTION("Temporary congestion", (byte) 0x01),
   LOCAL_LIMIT_EXCEEDED("Local limit exceeded", (byte) 0x02),

   // PRESENTATION REJECT RESULTS AND REASONS
   PRESENTATION_REJECT_USER("user-defined", (byte) 1),
   PRESENTATION_REJECT_NOREASON("presentation context rejected (no reason)", (byte) 2),
   PRESENTATION_REJECT_TRANSFER_SYNTAX("cannot negotiate transfer syntax", (byte) 4);

   // Instance variables.
   private final String description;
   private final byte value;

   /**
    * Constructor.
    *
    * @param description the description of the reject result and reason.
    * @param value the value that is sent between DICOM SCUs.
    */
   RejectReason(String description, byte value)
   {
      this.description = description;
      this.value = value;
   }

   /**
    * Read an object of this class from the input stream.
    *
    * @param input InputStream to read the data from.
    * @param source the reason source (Service User, ACSE or Presentation service).
    * @throws DicomDataException if the data cannot be read.
    */
   public static RejectReason readReason(InputStream input, UlSource source)
      throws DicomDataException
   {
      byte value;
      try
      {
         int read = input.read();
         if (read == -1)
            throw new DicomDataException("End-of-Input");
         value = (byte) read;
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " while reading Rejection Reason");
      }
      if (source.equals(UlSource.SERVICE_USER))
      {
         switch (value)
         {
            case 0x01:
               return NO_REASON;
            case 0x02:
               return APPLICATION_CONTEXT_NAME_NOT_SUPPORTED;
            case 0x03:
               return CALLING_AE_TITLE_NOT_RECOGNISED;
            case 0x07:
               return CALLED_AE_TITLE_NOT_RECOGNISED;
            default:
               break;
         }
      }
      else if (source.equals(UlSource.SERVICE_PROVIDER_ACSE))
      {
         switch (value)
         {
            case 0x01:
               return NO_REASON;
            case 0x02:
               return PROTOCOL_VERSION_NOT_SUPPORTED;
            default:
               break;
         }
      }
      else if (source.equals(UlSource.SERVICE_PROVIDER_PRS))
      {
         switch (value)
         {
            case 0x01:
               return TEMPORARY_CONGESTION;
            case 0x02:
               return LOCAL_LIMIT_EXCEEDED;
            default:
               break;
         }
      }
      else
      {
         throw new DicomDataException("invalid Rejection Reason (invalid ULSource " + source.toString() + ")");
      }
      return INVALID_REASON;
   } // readReason()

   /**
    * Write an object of this class to the output stream.
    *
    * @param output OutputStream to write the data to.
    * @throws DicomDataException if the data cannot be written.
    */
   void write(OutputStream output)
      throws DicomDataException
   {
      try
      {
         output.write(this.value);
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing RejectionReason");
      }
   } // write()

   /**
    * Gets a debug description.
    *
    * @return the debug description.
    */
   public String toString()
   {
      return this.description;
   }
}
