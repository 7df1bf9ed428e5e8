package com.velsavia.dicom;

/**
 * This class describes DICOM exceptions.
 */
public class DicomException2
    extends Exception
{
    /**
     * Constructor.
     */
    public DicomException2()
    {
    }

    /**
     * Constructor with string message argument.
     */
    public DicomException2(String message)
    {
        // The message is passed on unchanged to Exception.
        super(message);
    }

} // end of DicomException2 class
