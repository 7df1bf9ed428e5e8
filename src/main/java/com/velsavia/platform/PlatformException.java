package com.velsavia.platform;

/**
 * Platform exception.
 */
public class PlatformException
        extends Exception
{
    /**
     * Constructor.
     */
    public PlatformException()
    {
    }

    /**
     * Constructor.
     *
     * @param s string detailing exception.
     */
    public PlatformException(final String s)
    {
        // The message becomes this exception's getMessage() value and may be null.
        super(s);
    }
}
