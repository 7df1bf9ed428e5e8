package com.velsavia.util;

/**
 * The exception thrown when an {@link InfoList} or one of its items cannot be made from its text.
 * It is unchecked: the headers that build info lists catch it where it can arrive without
 * declaring it.
 */
public class InfoListException extends RuntimeException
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
