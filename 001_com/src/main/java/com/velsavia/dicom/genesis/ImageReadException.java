package com.velsavia.dicom.genesis;

/**
 * Thrown when the image data of a GE Genesis file cannot be read.
 *
 */
public class ImageReadException extends Exception
{
	/**
	 * Constructs an ImageReadException with the specified detail message.
	 *
	 * @param message the detail message.
	 */
	public ImageReadException(String message)
	{
		super(message);
	}
} // class ImageReadException
