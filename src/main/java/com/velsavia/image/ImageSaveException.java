package com.velsavia.image;

/**
 * Exception indicating that an image couldn't be saved.
 *
 */

public class ImageSaveException extends Exception
{
    /**
     * Constructor.
     */
    public ImageSaveException()
    {
        // Default message, used when no explanation is supplied.
        super("image couldn't be saved");
    } // constructor

    /**
     * Constructor with explanatory message.
     *
     * @param message message to explain what went wrong.
     */
    public ImageSaveException(final String message)
    {
        super(message);
    } // constructor

}
