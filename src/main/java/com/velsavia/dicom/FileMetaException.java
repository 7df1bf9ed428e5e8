package com.velsavia.dicom;

/**
 * This class describes Exceptions that arise when reading or writing the
 * DICOM File Meta information.
 */
public class FileMetaException
    extends Exception
{

    /**
     * Constructor.
     */
    public FileMetaException()
    {
        // This gives an exception with no message and no cause.
        super();
    }

    /**
     * Constructor with string message argument.
     */
    public FileMetaException(String message)
    {
        // DicomFileMeta uses this form, so exceptions thrown by its constructor carry no cause.
        super(message);
    }

    /**
     * Constructor with string message and Throwable which caused this exception.
     */
    public FileMetaException(String message, Throwable cause)
    { super(message, cause); }

} // end of FileMetaException class
