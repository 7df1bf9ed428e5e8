package com.velsavia.multisliceimage.Analyze;

import com.velsavia.image.InvalidImageException;

/**
 * An Exception that indicates that an Analyze or NIfTI image, or its header is not valid, or could not be read or
 * created.
 *
 */
public class ANZException extends InvalidImageException
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public ANZException(final String mes)
	{
		super(mes);

	} // end ANZException()

	/**
	 * Constructor for this Exception.
	 *
	 * @param mes     message to go with this Exception.
	 * @param cause   the cause.
	 */
	public ANZException(final String mes, final Throwable cause)
	{
		super(mes, cause);

	} // end ANZException()


} // end ANZException
