package com.velsavia.multisliceimage.roi;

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
}
