package com.velsavia.multisliceimage.roi;

import java.awt.geom.Rectangle2D;

/**
 * A ROI that can be stretched by the user dragging one of the handles on its bounding box.
 */
public interface StretchableROI
{
	/**
	 * Get the rectangle encompassing the displayed bounds of this ROI.
	 *
	 * @return the rectangle in screen space, or null if none exists.
	 */
	Rectangle2D getDisplayedBounds2D();

	/**
	 * Moves the ROI and scales it about its centre.
	 *
	 * @param dx the displacement in the x-direction.
	 * @param dy the displacement in the y-direction.
	 * @param xScale the scale factor in the x-direction.
	 * @param yScale the scale factor in the y-direction.
	 */
	void move(double dx, double dy, double xScale, double yScale);
}
