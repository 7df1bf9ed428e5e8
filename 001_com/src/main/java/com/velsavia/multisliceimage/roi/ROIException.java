package com.velsavia.multisliceimage.roi;

/**
 * Checked exception raised when a ROI cannot be created, changed, read or used.
 */
@SuppressWarnings("serial")
public class ROIException extends Exception
{
	/**
	 * Constructor that allows an error message to be set.
	 *
	 * @param message the error message.
	 */
	public ROIException(String message)
	{
		super(message);
	}

	/**
	 * Constructor that allows an error message and the underlying cause to be set.
	 *
	 * @param message the error message.
	 * @param cause the exception that caused this one.
	 */
	public ROIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
