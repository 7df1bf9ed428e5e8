package com.velsavia.multisliceimage.roi;

/**
 * A ROI of a regular shape, whose area can be worked out exactly from its geometry rather than by
 * summing the pixels that it covers.
 */
public interface RegularROI
{
	/**
	 * Gets the area of this ROI worked out from its geometry.
	 *
	 * @return the area, in square pixels.
	 */
	double getSquareArea();
}
