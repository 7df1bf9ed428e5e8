package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.geom.Point2D;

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

	/**
	 * Gets the length of this ROI in pixels, for the given pixel sizes.
	 *
	 * @param xPixelSize the size of a pixel in the x-direction.
	 * @param yPixelSize the size of a pixel in the y-direction.
	 * @return the length of the line, in pixels.
	 */
	double getLengthPix(float xPixelSize, float yPixelSize);

	/**
	 * Gets the image intensities along this ROI.
	 *
	 * @param data the pixel data of the image.
	 * @param type the pixel data type.
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param slice the slice number.
	 * @param xPixelSize the size of a pixel in the x-direction.
	 * @param yPixelSize the size of a pixel in the y-direction.
	 * @param complexMode how complex pixel values are turned into real ones.
	 * @return the profile: for each point, the distance along the line and the intensity.
	 */
	Point2D[] getIntensityProfile(Object data, PixelDataType type, int nCols, int nRows, int slice,
	                              float xPixelSize, float yPixelSize, ComplexMode complexMode);
}
