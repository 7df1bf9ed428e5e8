package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The UlSource (Upper Layer Source) identifies the service that was the source of the rejection or abort.
 *
 */
public enum UlSource
{
   /** source is a Service User Source */
   SERVICE_USER((byte) 0, "Service-User"),

   /** source is Service Provider (ACSE-related) */
   SERVICE_PROVIDER_ACSE((byte) 1, "Service-Provider (ACSE)"),

   /** source is Service Provider (Presentation) */
   SERVICE_PROVIDER_PRS((byte) 2, "Service-Provider (presentation)"),

   ILLEGAL_SOURCE((byte) -1, "Illegal source");

   private final byte value;

   private final String description;

   /**
    * Constructor.
    *
    * @param value       the byte value of the UlSource - as sent over a network.
    * @param description the description of the UlSource.
    */
   private UlSource(byte value, String description)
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
   public static UlSource read(InputStream input)
      throws DicomDataException
   {
      try
      {
         int read = input.read();
         if (read == -1)
            throw new DicomDataException("End-of-Input");
         byte sourceValue = (byte) read;
         for (UlSource u : UlSource.values())
         {
            if (sourceValue == u.value)
               return u;
         }
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " reading UL Source");
      }
      return ILLEGAL_SOURCE;
   } // read()

   /**
    * Write an object of this class to the output stream.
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
         switch (this)
         {
            case SERVICE_USER:
            case SERVICE_PROVIDER_ACSE:
            case SERVICE_PROVIDER_PRS:
               output.write(this.value);
               break;
            default:
               throw new DicomDataException("cannot write " + this.toString());
         }
      }
      catch (IOException e)
      {
         throw new DicomDataException(e.getMessage() + " writing UL source");
      }
   }

   /**
    * Gets a debug description.
    *
    * @return the debug description.
    */
   @Override
   public String toString()
   {
      return this.description;
   }
} // class UlSource
