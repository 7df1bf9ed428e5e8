package com.velsavia.util;

/**
 * The exception thrown when a user-interface component is in a state that cannot be used, e.g. it holds an invalid entry.
 */
public class InvalidComponentStateException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public InvalidComponentStateException(String message)
	{
		super(message);
	}
}
