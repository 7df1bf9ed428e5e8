package com.velsavia.util;

/**
 * The exception thrown when an argument (a command-line option, a parameter or a value entered by
 * the user) is not valid.
 */
public class InvalidArgumentException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message describing the invalid argument.
	 */
	public InvalidArgumentException(String message)
	{
		super(message);
	}

	/**
	 * makes an exception with a message and the cause.
	 *
	 * @param message the message describing the invalid argument.
	 * @param cause   the exception that caused this one.
	 */
	public InvalidArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
