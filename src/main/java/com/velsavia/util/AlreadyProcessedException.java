package com.velsavia.util;

/**
 * The exception thrown when the output of an operation already exists, so the input has already been processed.
 */
public class AlreadyProcessedException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public AlreadyProcessedException(String message)
	{
		super(message);
	}
}
