package com.velsavia.math;

/**
 * The exception indicating that an input argument to the fit was invalid.
 */
public class FitArgumentException extends IllegalArgumentException
{
    /**
     * Constructor.
     * @param message the message.
     */
	public FitArgumentException(String message)
	{
		// As an IllegalArgumentException, it is unchecked and caught by existing
		// IllegalArgumentException handlers.
		super(message);
	}

    /**
     * Constructor.
     * @param message the message.
     * @param cause the cause.
     */
	public FitArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
