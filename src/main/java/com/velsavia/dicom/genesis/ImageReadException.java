package com.velsavia.dicom.genesis;

import com.velsavia.image.InvalidImageException;

/**
 * Thrown when the image data of a GE Genesis file cannot be read.
 *
 */
public class ImageReadException extends InvalidImageException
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
