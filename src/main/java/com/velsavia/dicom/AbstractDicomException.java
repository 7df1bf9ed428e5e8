package com.velsavia.dicom;

/**
 * The DICOM exception superclass.
 *
 */
public abstract class AbstractDicomException extends Exception
{
   /**
    * Constructs a DICOM exception with no detail message.
    */
   public AbstractDicomException()
   {
      // Extending Exception makes every DICOM exception checked, so callers must catch or declare
      // them.
      super();
   }


   /**
    * Constructs a DICOM exception with the specified
    * detail message. A detail message is a String
    * that describes this particular exception.
    *
    * @param theMessage the String that contains a detailed
    * message.
    */
   public AbstractDicomException(String theMessage)
   {
      super(theMessage);
   }

} // abstract class AbstractDicomException
