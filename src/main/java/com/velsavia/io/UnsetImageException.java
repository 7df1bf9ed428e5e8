package com.velsavia.io;

/**
 * The exception thrown when an image that must be specified has not been set.
 */
public class UnsetImageException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public UnsetImageException(String message)
	{
		super(message);
	}
}
