package com.velsavia.dicom;

/**
 * Thrown when the value of a DICOM element cannot be decoded into the type asked for, or when no
 * decoder is available for its value representation.
 *
 */
public class DCMDecodeException extends DCMException
{
   /**
    * Constructs a DCMDecodeException with no detail message.
    */
   public DCMDecodeException()
   {
      super();
   }

   /**
    * Constructs a DCMDecodeException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public DCMDecodeException(String theMessage)
   {
      super(theMessage);
   }
} // class DCMDecodeException
