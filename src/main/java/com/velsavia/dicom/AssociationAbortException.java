package com.velsavia.dicom;

/**
 * Thrown when a DICOM association is aborted by the peer.
 *
 */
public class AssociationAbortException extends DicomProtocolException
{
   /**
    * Constructs an AssociationAbortException with the specified detail message.
    *
    * @param theMessage the detail message.
    */
   public AssociationAbortException(String theMessage)
   {
      super(theMessage);
   }
} // class AssociationAbortException
