package com.velsavia.dicom;

/**
 * Thrown when a value, or the number of values, given for a DICOM element is not valid for it.
 *
 */
public class DCMValueException extends DicomException
{
   /**
    * Constructs a DCMValueException with no detail message.
    */
   public DCMValueException()
   {
      super();
   }

   /**
    * Constructs a DCMValueException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public DCMValueException(String theMessage)
   {
      super(theMessage);
   }
} // class DCMValueException
