package com.velsavia.dicom;

/**
 * This class describes exceptions when an element's tag does not belong to a group.
 */
public class TagMismatchException
        extends AbstractDicomException
{

    /**
     * Constructor.
     */
    public TagMismatchException()
    {
        // This gives an exception with no message.
        super();
    }

    /**
     * Constructor with string message argument.
     */
    public TagMismatchException(String message)
    {
        // putElement fills in both group numbers when the element belongs to another group.
        super(message);
    }

} // end of TagMismatchException class
