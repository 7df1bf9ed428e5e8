package com.velsavia.jpeg;

/**
 * An Exception that indicates that a restart marker (RSTn) was met, and passed over, in the
 * entropy coded data of a JPEG scan. The decoder then resets its predictions.
 */
class RestartMarkerException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	RestartMarkerException(final String mes)
	{
		super(mes);
	}

} // class RestartMarkerException
