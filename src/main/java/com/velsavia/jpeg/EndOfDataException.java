package com.velsavia.jpeg;

/**
 * An Exception that indicates that the end of the entropy coded data of a JPEG scan was reached:
 * either the end of the data, or a marker other than a restart marker.
 */
class EndOfDataException extends Exception
{
	/**
	 * Constructor for this Exception.
	 *
	 * @param mes message to go with this Exception.
	 */
	EndOfDataException(final String mes)
	{
		super(mes);
	}

} // class EndOfDataException
