/*
 * Checked exception for unrecognised or undecodable pictures; each constructor passes its
 * arguments straight to Exception.
 */
package com.velsavia.apps.picture;

public class PictureException extends Exception
{
    public PictureException()
    {
        super();
    }

    public PictureException(String message)
    {
        super(message);
    }

    public PictureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
