package com.velsavia.dicomdir;

/**
 * Thrown when the images selected for conversion are not valid.
 *
 */
public class ImageSelectionException extends Exception
{
	/**
	 * Constructs an exception with the specified detail message.
	 *
	 * @param message the detail message.
	 */
	public ImageSelectionException(final String message)
	{
		super(message);
	}

	/**
	 * Constructs an exception with the specified detail message and cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public ImageSelectionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
} // class ImageSelectionException
