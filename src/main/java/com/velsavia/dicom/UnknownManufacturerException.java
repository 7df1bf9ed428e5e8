package com.velsavia.dicom;

/**
 * Thrown when the DICOM groups or dictionary of a manufacturer are not known.
 *
 */
public class UnknownManufacturerException extends Exception
{
   /**
    * Constructs an UnknownManufacturerException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public UnknownManufacturerException(String theMessage)
   {
      super(theMessage);
   }
} // class UnknownManufacturerException
