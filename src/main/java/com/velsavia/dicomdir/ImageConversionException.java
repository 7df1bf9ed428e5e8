package com.velsavia.dicomdir;

/**
 * Thrown when DICOM images cannot be converted into an image.
 *
 */
public class ImageConversionException extends Exception
{
	/**
	 * Constructs an exception with the specified detail message.
	 *
	 * @param message the detail message.
	 */
	public ImageConversionException(final String message)
	{
		super(message);
	}

	/**
	 * Constructs an exception with the specified detail message and cause.
	 *
	 * @param message the detail message.
	 * @param cause   the cause.
	 */
	public ImageConversionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
} // class ImageConversionException
