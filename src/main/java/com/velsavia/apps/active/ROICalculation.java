package com.velsavia.apps.active;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InvalidArgumentException;

/**
 * A calculation that is applied to propagated ROIs.
 */
public interface ROICalculation
{
	/**
	 * Get the name of this calculation, as shown to the user.
	 *
	 * @return the calculation name.
	 */
	String getCalculationName();

	/**
	 * Get a description of this calculation (all lower case), for user feedback.
	 *
	 * @return the calculation description.
	 */
	String getCalculationDescription();

	/**
	 * Perform the calculation.
	 *
	 * @param frame      the frame with which the images are associated, or null if running from the command line.
	 * @param rois       the propagated ROIs, indexed [slice][timePoint][roi].
	 * @param images     the images.
	 * @param nCols      the number of pixels per row.
	 * @param nRows      the number of pixels per column.
	 * @param pixelXSize the X dimension of a pixel in mm.
	 * @param pixelYSize the Y dimension of a pixel in mm.
	 * @throws InvalidArgumentException if the calculation cannot be done with these arguments.
	 */
	void doCalc(ROIPropagationFrame frame,
				ROI[][][] rois,
				ReadableImage[] images,
				int nCols,
				int nRows,
				float pixelXSize,
				float pixelYSize)
		throws InvalidArgumentException;

} // interface ROICalculation
