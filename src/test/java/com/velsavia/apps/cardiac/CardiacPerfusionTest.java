/*
 * Builds a one-slice first-pass series in which a central blood pool follows a bolus curve and a
 * surrounding myocardial ring enhances as flow times that curve convolved with an exponential
 * washout. It then writes concentric ROIs for every frame plus a six-segment radial divider and
 * runs the cardiac analysis worker with a one-compartment perfusion model. The text report the
 * worker prints is captured and parsed for six segment flows. A second case leaves out the divider
 * and expects the worker's constructor to reject the ROI file. The helper blood supplies the input
 * curve for both the pool pixels and the tissue response.
 */
package com.velsavia.apps.cardiac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velsavia.apps.perfusion.OneCmptModel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the cardiac perfusion analysis through the cardiac analysis worker, on a first-pass series
 * whose myocardium enhances as the one-compartment model of the blood-pool curve with a known
 * flow: each myocardial segment reports that flow.
 */
class CardiacPerfusionTest
{
	@Test
	void eachSegmentReportsTheFlowOfTheMyocardium(@TempDir Path dir) throws Exception
	{
		final int n = 48, nFrames = 40;
		// Rates are per second because frame index t is passed to blood as t seconds; the
		// distribution volume is flow / kep = (1/60) / (5/60) = 0.2.
		final double flow = 1.0 / 60.0, kep = 5.0 / 60.0;   // 1 ml/min/ml, 20% distribution volume
		final float[] pix = new float[n * n * nFrames];
		for (int t = 0; t < nFrames; t++)
		{
			double tissue = 0.0;
			// Midpoint-rule convolution in 0.01 s steps: u runs 0.005, 0.015, … up to just below
			// t, so frame 0 takes no step and its tissue signal stays 0.
			for (double u = 0.005; u < t; u += 0.01)
				tissue += blood(u) * Math.exp(-kep * (t - u)) * 0.01;
			tissue *= flow;
			for (int y = 0; y < n; y++)
				for (int x = 0; x < n; x++)
				{
					// n / 2 is the integer 24, so r is the distance from the pixel centre to the
					// image centre, in mm because pixels are 1 mm.
					final double r = Math.hypot(x + 0.5 - n / 2, y + 0.5 - n / 2); // mm from the image centre
					// Both regions sit on a baseline of 100, and everything outside them is 50, so
					// the 6–7 mm gap and the area beyond 13 mm carry no signal change.
					pix[t * n * n + y * n + x] = (float)(r < 6.0 ? 100.0 + blood(t) : r > 7.0 && r < 13.0 ? 100.0 + tissue : 50.0);
				}
		}
		final String imageName = dir.resolve("firstpass").toString();
		// The fourth dimension holds the frames, giving one slice of 40 frames.
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(pix, true);
		image.write(imageName);
		image.close();
		final ReadableImage series = ImageUtils.getReadableImage(imageName);

		// at every frame: the epicardium, the endocardium and the blood pool; one divider into 6 segments
		final List<ROI> rois = new ArrayList<>();
		for (int t = 0; t < nFrames; t++)
			for (double radius : new double[] {12.0, 8.0, 4.0})
			{
				// Radii 12, 8 and 4 sit inside the synthetic regions: the myocardium between 8 and
				// 12 mm lies wholly in the enhancing 7–13 mm ring, and the 4 mm pool lies inside
				// the 6 mm blood disk, so no ROI takes in background pixels.
				final EllipticalROI roi = new EllipticalROI(0.0, 0.0, radius, radius, 0.0, ROIState.NORMAL);
				roi.setSlice(t);
				rois.add(roi);
			}
		rois.add(new RadialDivider(0, 6, 0.0, null));
		final File roiFile = dir.resolve("firstpass.roi").toFile();
		try (FileWriter writer = new FileWriter(roiFile))
		{
			ROI.write(rois, writer, imageName, null, n, n, 1.0f, 1.0f, PixelDataType.FLOAT, (ComplexMode)null);
		}

		final CardiacPerfusion perfusion = new CardiacPerfusion(false, nFrames, false, null, null, null, 1000, 8,
																OneCmptModel.class, null, 1, false, Math.toRadians(15.0), 64);
		final CardiacAnalysisWorker worker = new CardiacAnalysisWorker(imageName, new ReadableImage[] {series}, roiFile,
																	   nFrames, false, null, perfusion, false, false);
		// The worker prints its report to standard output, so it is redirected into a buffer; the
		// finally block restores it even when the run fails.
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		}
		finally
		{
			System.setOut(stdout);
		}
		// the text report lists each segment with its perfusion
		final Matcher segment = Pattern.compile("S([1-6])\\s+([-0-9.]+)").matcher(printed.toString());
		int nSegments = 0;
		while (segment.find())
		{
			// Each segment should report 1 ml/min/ml, the flow used to build the ring, within
			// 0.05.
			assertEquals(1.0, Double.parseDouble(segment.group(2)), 0.05, "segment " + segment.group(1));
			nSegments++;
		}
		// Exactly six matches, one per segment; the whole captured report is the failure message.
		assertEquals(6, nSegments, printed.toString());
	}

	/** An ROI file with no RadialDivider for the slice is refused, as the frame refuses it. */
	@Test
	void anRoiFileWithoutADividerIsRefused(@TempDir Path dir) throws Exception
	{
		final int n = 16, nFrames = 2;
		final String imageName = dir.resolve("firstpass").toString();
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(new float[n * n * nFrames], true);
		image.write(imageName);
		image.close();
		final List<ROI> rois = new ArrayList<>();
		for (int t = 0; t < nFrames; t++)
			for (double radius : new double[] {6.0, 4.0, 2.0})
			{
				final EllipticalROI roi = new EllipticalROI(0.0, 0.0, radius, radius, 0.0, ROIState.NORMAL);
				roi.setSlice(t);
				rois.add(roi);
			}
		final File roiFile = dir.resolve("firstpass.roi").toFile();
		try (FileWriter writer = new FileWriter(roiFile))
		{
			ROI.write(rois, writer, imageName, null, n, n, 1.0f, 1.0f, PixelDataType.FLOAT, (ComplexMode)null);
		}
		final CardiacPerfusion perfusion = new CardiacPerfusion(false, nFrames, false, null, null, null, 1000, 8,
																OneCmptModel.class, null, 1, false, Math.toRadians(15.0), 64);
		// The constructor itself refuses the file, so the worker never runs; slices are counted
		// from 1 in the message, so slice index 0 is reported as slice 1.
		final InvalidArgumentException refused = assertThrows(InvalidArgumentException.class, () ->
			new CardiacAnalysisWorker(imageName, new ReadableImage[] {ImageUtils.getReadableImage(imageName)}, roiFile,
									  nFrames, false, null, perfusion, false, false));
		assertEquals("there is no RadialDivider in the ROI file for slice 1", refused.getMessage());
	}

	/** The rise of the blood-pool signal, t seconds from the start: a bolus arriving after frame 9. */
	private static double blood(final double t)
	{
		// Zero up to 8 s; the gamma-variate term s²·e^(−s/2) peaks at s = 4, where (4/4)²·e^(2−2)
		// = 1, so the curve peaks at 400 at t = 12 s.
		final double s = t - 8.0;
		return s <= 0.0 ? 0.0 : 400.0 * Math.pow(s / 4.0, 2) * Math.exp(2.0 - s / 2.0);
	}
}
