package com.velsavia.siemens;

/**
 * A class thrown to indicate problems with the format of a Siemens image file.
 */
public class SiemensFormatException extends Exception
{
	/**
	 * Constructor.
	 */
	public SiemensFormatException()
	{
	}

	/**
	 * Constructor, with an error message.
	 */
	public SiemensFormatException(String msg)
	{
		// SiemensImage passes only this message on when it rethrows as InvalidImageException.
		super(msg);
	}

}
