package com.velsavia.dicom;

/**
 * A DICOM data exception.
 */
public class DicomDataException extends AbstractDicomException
{
   /**
    * Constructs a DICOM data exception with no detail
    * message. A detail message is a String that describes
    * this particular exception.
    */
   public DicomDataException()
   {
      // Built this way, getMessage() returns null.
      super();
   }

   /**
    * Constructs a DICOM data exception with the specified
    * detail message. A detail message is a String
    * that describes this particular exception.
    *
    * @param theMessage the String that contains a detailed
    * message.
    */
   public DicomDataException(String theMessage)
   {
      // The message is passed unchanged to the checked Exception superclass.
      super(theMessage);
   }
} // class DicomDataException
