package com.velsavia.image;

/**
 * An Exception that indicates that an image parameter (e.g. a pixel size, or the time between
 * frames) has not been set, or cannot be found in the image information.
 *
 */
public class ParameterNotSetException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public ParameterNotSetException(final String mes)
	{
		super(mes);

	} // end ParameterNotSetException()


} // end ParameterNotSetException
