package com.velsavia.multisliceimage.UNC;

import com.velsavia.image.InvalidImageException;

/**
 * An Exception that indicates that a UNC image is not valid, or could not be read or
 * created.
 *
 */
public class UNCException extends InvalidImageException
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public UNCException(final String mes)
	{
		super(mes);

	} // end UNCException()

	/**
	 * Constructor for this Exception.
	 *
	 * @param mes     message to go with this Exception.
	 * @param cause   the cause.
	 */
	public UNCException(final String mes, final Throwable cause)
	{
		super(mes, cause);

	} // end UNCException()


} // end UNCException
