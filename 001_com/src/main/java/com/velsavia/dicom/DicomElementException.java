package com.velsavia.dicom;

/**
 * Thrown when a DICOM element, or its value, is not valid.
 *
 */
public class DicomElementException extends AbstractDicomException
{
   /**
    * Constructs a DicomElementException with no detail message.
    */
   public DicomElementException()
   {
      super();
   }

   /**
    * Constructs a DicomElementException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public DicomElementException(String theMessage)
   {
      super(theMessage);
   }
} // class DicomElementException
