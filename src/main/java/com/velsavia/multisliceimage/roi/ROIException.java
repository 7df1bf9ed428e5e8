package com.velsavia.multisliceimage.roi;

/**
 * Exception raised when a ROI cannot be created, changed, read or used.
 * <p>
 * It is unchecked: many ROI operations raise it from methods that do not declare it.
 */
@SuppressWarnings("serial")
public class ROIException extends RuntimeException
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
