package com.velsavia.dicom;

/**
 * Thrown when there is a problem with a DICOM association itself, rather than with the data sets
 * that it carries.
 *
 */
public class DicomProtocolException extends AbstractDicomException
{
   /**
    * Constructs a DicomProtocolException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public DicomProtocolException(String theMessage)
   {
      super(theMessage);
   }
} // class DicomProtocolException
