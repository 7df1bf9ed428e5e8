package com.velsavia.apps.brainatrophy;

import com.velsavia.contour.RoiExtractor;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.multisliceimage.roi.Dice;
import com.velsavia.multisliceimage.roi.ROI;

import java.util.List;

/**
 * A function to output the Dice overlap coefficient between an image thresholded at the specified level, and an ROI.
 */
class DiceThresholdFunction
	implements ObjectiveFunction
	{
	/**
	 * The image.
	 */
	private final ReadableImage image;

	/**
	 * The ROIs.
	 */
	private final List<ROI> rois;

	/**
	 * Constructor.
	 *
	 * @param image the image.
	 * @param rois  the regions of interest.
	 */
	DiceThresholdFunction(final ReadableImage image, final List<ROI> rois) {this.image = image;
		// The reference ROIs are kept as given and compared against on every evaluation.
		this.rois = rois;
		}

	/**
	 * How many variables does the objective function depend on?
	 *
	 * @return 1 since the function just depends on the threshold.
	 */
	public int getNVars()
		{
		return 1;
		}

	/**
	 * Evaluate the function, and return the distance metric.
	 *
	 * @param p       the current threshold.
	 * @param verbose whether to output progress info.
	 * @return the negated Dice overlap score
	 */
	public float eval(final float[] p,
								 final boolean verbose)
		{
		// Only the first element of p is used, as the threshold.
		float threshold = p[0];
		int nImages = image.getNSlices();
		int nRows = image.getNRows();
		int nCols = image.getNCols();

		// Each pixel size falls back to 1.0 when the image does not set it.
		float pixelXSize = 1.0f;
		try
			{
			pixelXSize = image.getPixelXSize();
			} // try
		catch (ParameterNotSetException ignored)
			{ }

		float pixelYSize = 1.0f;
		try
			{
			pixelYSize = image.getPixelYSize();
			} // try
		catch (ParameterNotSetException ignored)
			{ }

		float pixelZSize = 1.0f;
		try
			{
			pixelZSize = image.getPixelZSize();
			} // try
		catch (ParameterNotSetException ignored)
			{ }
		try
			{
			// ROIs are re-extracted from the image at the trial threshold on each call.
			List<ROI> image1Rois = RoiExtractor.extractRois(this.image,
																										threshold,
																										1,
																										0,
				                                                                                    "ThresholdOptimiser",
				                                                                                    false);
			// Only the slice thickness is passed to the overlap calculation.
			Dice dice = new Dice(image1Rois, this.rois, pixelZSize);
			// Prints one line for every evaluation, including both volumes and the score.
			System.out.println("Threshold=" + threshold + " v1=" + dice.getV1() + " v2=" + dice.getV2() + " Dice score=" + dice.getScore()); // DEBUG
			// The score is negated so that minimising this value maximises the overlap. For
			// example, a Dice score of 0.8 returns -0.8.
			return (float)-dice.getScore();
			} // try
		catch (Throwable e)
			{
			e.printStackTrace();
			throw new InternalError(e);
			} // catch
		} // eval()

	} // class DiceThresholdFunction
