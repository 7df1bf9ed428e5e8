package com.velsavia.multisliceimage.roi;

/**
 * Checked exception raised when a ROI is added to a slice that already holds an identical ROI.
 */
@SuppressWarnings("serial")
public class DuplicateROIException extends Exception
{
	/**
	 * Default constructor.
	 */
	public DuplicateROIException()
	{
		super("an identical ROI is already present in the slice");
	}
}
