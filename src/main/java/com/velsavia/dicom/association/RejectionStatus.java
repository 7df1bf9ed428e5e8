package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Rejection Status enum that can indicate a permanent or transient rejection.
 *
 */
public enum RejectionStatus
{
   /** permanent rejection */
   PERMANENT((byte)1, "Permanent"),

   /** transient rejection */
   TRANSIENT((byte)2, "Transient");

   // the byte value of the rejection status
   private byte value;

   // the description of the rejection status
   private String description;

   /**
    * Constructor.
    */
   RejectionStatus(byte value, String description)
   {
      this.value = value;
      this.description = description;
   }

   /**
    * Read an object of this class from the input stream.
    *
    * @param input InputStream to read the data from.
    *
    * @throws DicomDataException if the data cannot be read.
    */
   public static RejectionStatus read(InputStream input)
      throws DicomDataException
   {
      try
      {
         byte value = (byte)input.read();
         if (value == -1)
            throw new DicomDataException("End-of-Input");
         for (RejectionStatus status: RejectionStatus.values())
         {
            if (value == status.value)
               return status;
         }
         throw new DicomDataException("invalid Rejection Status value: " + value);
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading Rejection Status");
      }
   } // read()

   /**
    * Write the rejection status to the output stream.
    *
    * @param output OutputStream to write the data to.
    *
    * @throws DicomDataException if the data cannot be written.
    */
   public void write(DataOutputStream output)
      throws DicomDataException
   {
      try
      {
         output.write(this.value);
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing Rejection Status");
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
