package com.velsavia.apps.diffusion;

/**
 * A checked exception used by the fibre tract code.
 */
class TractException extends Exception
{
	// Constructors

	/**
	 * Generate a TractException object with no message specified.
	 */
	public TractException()
	{
		// This is a checked exception, so callers must catch or declare it.
		super();
	}

	/**
	 * Generate a TractException object with an error message specified.
	 *
	 * @param message the error message.
	 */
	public TractException(String message)
	{
		// The message becomes the detail text returned by getMessage().
		super(message);
	}

} // end of TractException class
