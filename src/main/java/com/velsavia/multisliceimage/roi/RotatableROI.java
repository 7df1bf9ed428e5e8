package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

/**
 * A ROI that can be rotated about its centre by the user.
 */
public interface RotatableROI
{
	/**
	 * Gets the angle of rotation of this ROI.
	 *
	 * @return the angle of rotation, in radians.
	 */
	double getTheta();

	/**
	 * Sets the angle of rotation of this ROI.
	 *
	 * @param theta the angle of rotation, in radians.
	 */
	void setTheta(double theta);

	/**
	 * Gets the centre of this ROI, about which it rotates.
	 *
	 * @return the centre.
	 */
	Point2D getCentre();
}
