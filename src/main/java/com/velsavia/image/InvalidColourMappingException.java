package com.velsavia.image;

/**
 * An Exception that indicates that the colour mapping is not valid.
 *
 */
public class InvalidColourMappingException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public InvalidColourMappingException(final String mes)
	{
		// The message becomes getMessage(); no cause is attached.
		super(mes);

	} // end InvalidColourMappingException()

} // end InvalidColourMappingException
