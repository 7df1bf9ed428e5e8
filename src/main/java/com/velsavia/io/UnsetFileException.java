package com.velsavia.io;

/**
 * The exception thrown when a file that must be specified has not been set.
 */
public class UnsetFileException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public UnsetFileException(String message)
	{
		super(message);
	}
}
