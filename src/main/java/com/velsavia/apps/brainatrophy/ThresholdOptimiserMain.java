package com.velsavia.apps.brainatrophy;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.LineMinimiser;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InvalidArgumentException;

import java.io.FileInputStream;
import java.util.List;

/**
 * Standalone program to optimise the threshold level for extracting ROIs using Dice overlap for specified ROIs.
 */
public class ThresholdOptimiserMain
	{
	/**
	 * Optimises the threshold and prints it.
	 *
	 * @param args the following arguments in order:<br>
	 *             1) an &lt;image&gt; file<br>
	 *             2) a &lt;roi&gt; file
	 */
	public static void optimiseThreshold(final String[] args)
		{
		try
			{
			// The image path is the first argument and the ROI path the second.
			ReadableImage image = ImageUtils.getReadableImage(args[0]);
			List<ROI> rois;
			try (FileInputStream roiStream = new FileInputStream(args[1]))
				{
				rois = ROI.getROIs(roiStream);
				}
			float[] point = new float[1];
			float[] step = new float[1];
			// The search for the threshold starts at 0.1 with a unit step.
			point[0] = 0.1f;
			step[0] = 1.0f;
			ObjectiveFunction function = new DiceThresholdFunction(image, rois);
			try
				{
				// The printed threshold is read back from point after this call.
				LineMinimiser.minimiseAlong(point,
					step,
					0.01f,
					0.0001f,
					function,
					true);
				} // try
			catch (InvalidArgumentException e)
				{
				// After a failed search the stack trace is printed and no threshold is reported.
				e.printStackTrace();
				return;
				}
			System.out.println("Optimal threshold= " + point[0]);
			} // try
		catch (Throwable e)
			{
			// Any other failure is rethrown as an InternalError.
			e.printStackTrace();
			throw new InternalError(e);
			} // catch
		} // optimiseThreshold

	} // class ThresholdOptimiserMain
