package com.velsavia.multisliceimage;

/**
 * An Exception that indicates that an information item was not found in the information
 * stored with an image.
 *
 * @see InfoStorer
 */
public class InfoNotFoundException extends Exception
{
	/**
	 * Constructor for this Exception, with no message.
	 */
	public InfoNotFoundException()
	{
		super();

	} // end InfoNotFoundException()

	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public InfoNotFoundException(final String mes)
	{
		super(mes);

	} // end InfoNotFoundException()


} // end InfoNotFoundException
