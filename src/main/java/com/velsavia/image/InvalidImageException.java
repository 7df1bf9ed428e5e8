package com.velsavia.image;

/**
 * An Exception that indicates that the image is not valid.
 *
 */
public class InvalidImageException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 */
	public InvalidImageException()
	{
		// A fixed message, used when no detail is given.
		super("invalid image");

	} // end InvalidImageException()

	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	public InvalidImageException(final String mes)
	{
		super(mes);

	} // end InvalidImageException()

	/**
	 * Constructor for this Exception.
	 *
	 * @param mes     message to go with this Exception.
	 * @param cause   the cause.
	 */
	public InvalidImageException(String mes, Throwable cause)
	{
		// Keeps the underlying exception available through getCause().
		super(mes, cause);

	} // end InvalidImageException()


} // end InvalidImageException
