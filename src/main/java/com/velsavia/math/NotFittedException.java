package com.velsavia.math;

/**
 * The exception indicating that a fit has not been performed or could not be completed.
 */
public class NotFittedException extends Exception
{
	/**
	 * empty constructor.
	 */
	public NotFittedException()
	{
	}

	/**
	 * makes an exception with a message.
	 */
	public NotFittedException(String message)
	{
		// Checked. The pivot searches also throw it internally for a singular matrix.
		super(message);
	}
}
