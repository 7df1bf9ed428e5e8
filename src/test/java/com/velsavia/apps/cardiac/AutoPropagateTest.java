package com.velsavia.apps.cardiac;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.platform.ExitStatus;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Propagates an ROI drawn on the first frame of a cine series through the other frames, as the
 * AutoPropagate program does past its licence check: each frame gets an ROI that follows the
 * growing bright disk of that frame.
 */
class AutoPropagateTest
{
	@Test
	void roiOnTheFirstFrameFollowsTheDiskThroughTheSeries(@TempDir Path dir) throws Exception
	{
		final int n = 40, nFrames = 4;
		final double[] radius = {8, 9, 10, 9}; // one beat: the last frame leads back to the first
		final float[] pix = new float[n * n * nFrames];
		for (int t = 0; t < nFrames; t++)
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
					pix[t * n * n + y * n + x] = Math.hypot(x + 0.5 - 20.0, y + 0.5 - 20.0) < radius[t] ? 100.0f : 10.0f;
		final String imageName = dir.resolve("cine").toString();
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)nFrames, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(pix, true);
		image.write(imageName);
		image.close();
		final ReadableImage cine = ImageUtils.getReadableImage(imageName);

		final List<ROI> rois = new ArrayList<>();
		// ROI coordinates are in mm from the centre of the image
		final EllipticalROI drawn = new EllipticalROI(0.0, 0.0, radius[0], radius[0], 0.0, ROIState.NORMAL);
		drawn.setSlice(0);
		rois.add(drawn);
		final String outputFile = dir.resolve("cine_Propagated.roi").toString();

		final ROIPropagator propagator = new ROIPropagator(new ReadableImage[] {cine}, nFrames, false, rois, outputFile, false);
		assertEquals(ExitStatus.NORMAL, propagator.doInBackground(), propagator.errorMessage);

		final List<ROI> propagated;
		try (FileInputStream in = new FileInputStream(outputFile))
		{
			propagated = ROI.getROIs(in);
		}
		assertEquals(nFrames, propagated.size());
		for (ROI roi : propagated)
		{
			final int t = roi.getSlice();
			final double area = roi.getStats(null, null, n, n, 0, 1.0f, 1.0f, (ComplexMode)null).area;
			assertEquals(Math.PI * radius[t] * radius[t], area, 0.08 * Math.PI * radius[t] * radius[t], "frame " + (t + 1));
		}
	}
}
