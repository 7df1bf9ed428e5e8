package com.velsavia.dicom;

/**
 * The superclass of the exceptions raised while a DICOM element's value is encoded or decoded.
 *
 */
public class DCMException extends DicomException
{
   /**
    * Constructs a DCMException with no detail message.
    */
   public DCMException()
   {
      super();
   }

   /**
    * Constructs a DCMException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public DCMException(String theMessage)
   {
      super(theMessage);
   }
} // class DCMException
