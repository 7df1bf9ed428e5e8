package com.velsavia.util;

/**
 * The exception thrown when an {@link InfoList} or one of its items cannot be made from its text.
 */
public class InfoListException extends Exception
{
	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public InfoListException(String message)
	{
		super(message);
	}
}
