package com.velsavia.multisliceimage.roi;

/**
 * A ROI that is a line (straight or curved) rather than an enclosed area, and so has a length.
 */
public interface LinearROI
{
	/**
	 * Gets the length of this ROI.
	 *
	 * @return the length of the line, in pixels.
	 */
	double getLength();
}
