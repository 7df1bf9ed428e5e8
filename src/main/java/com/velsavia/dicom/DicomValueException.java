package com.velsavia.dicom;

/**
 * A DICOM value exception.
 *
 */
public class DicomValueException extends AbstractDicomException
{
   /**
    * Constructs a DICOM value exception with no detail
    * message. A detail message is a String that describes
    * this particular exception.
    */
   public DicomValueException()
   {
      // Built this way, getMessage() returns null.
      super();
   }


   /**
    * Constructs a DICOM value exception with the specified
    * detail message. A detail message is a String
    * that describes this particular exception.
    *
    * @param theMessage the String that contains a detailed
    * message.
    */
   public DicomValueException(String theMessage)
   {
      // Checked like every AbstractDicomException subclass.
      super(theMessage);
   }

} // class DicomValueException
