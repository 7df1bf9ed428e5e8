package com.velsavia.jpeg;

/**
 * An Exception that indicates that a JPEG (or JPEG 2000) image could not be decoded.
 */
public class JpegException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public JpegException(final String mes)
	{
		super(mes);
	}

} // class JpegException
