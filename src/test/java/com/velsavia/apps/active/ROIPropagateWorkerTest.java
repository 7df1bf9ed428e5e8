package com.velsavia.apps.active;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lowagie.text.pdf.PdfReader;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the active-contour calculations through the ROI propagation worker without a window (their
 * results then go to standard output), on traced ROIs of a small movie, with the calculations'
 * own command-line options.
 */
class ROIPropagateWorkerTest
{
	private static final int N = 32;

	/** Areas of circles of radius 5, 6, 7 and 6 mm: the distension is 49 / 25 - 1 = 96%. */
	@Test
	void distensionIsTheLargestAreaOverTheSmallest(@TempDir Path dir) throws Exception
	{
		final double[] radius = {5, 6, 7, 6};
		final SplineROI[][][] rois = new SplineROI[1][radius.length][];
		for (int t = 0; t < radius.length; t++)
			rois[0][t] = new SplineROI[] {circle(0.0, 0.0, radius[t], t)};
		final ReadableImage movie = this.write(dir.resolve("movie").toString(), new float[N * N * radius.length], radius.length);

		final String out = this.run(movie, rois, new Distension(null, false, false));
		assertEquals(96.0, this.value(out, "maximum distension=([-0-9.]+)%"), 2.0);
	}

	/** The distension report's graph goes on the page of the results above it, which leave it room. */
	@Test
	void theDistensionReportKeepsItsGraphOnThePageOfItsResults(@TempDir Path dir) throws Exception
	{
		final SplineROI[][][] rois = new SplineROI[1][2][];
		for (int t = 0; t < 2; t++)
			rois[0][t] = new SplineROI[] {circle(0.0, 0.0, 5.0 + t, t)};
		this.run(this.write(dir.resolve("movie").toString(), new float[N * N * 2], 2), rois, new Distension(null, true, false));
		final File[] reports = dir.toFile().listFiles((folder, name) -> name.endsWith(".pdf"));
		assertEquals(1, reports.length);
		final PdfReader reader = new PdfReader(reports[0].getPath());
		assertEquals(1, reader.getNumberOfPages());
		reader.close();
	}

	/**
	 * A flow pulse that reaches the second ROI 2.5 frames of 20 ms after the first, 100 mm away,
	 * travels at 2 m/s.
	 */
	@Test
	void pulseWaveVelocityIsTheDistanceOverTheLagOfTheFlowCurves(@TempDir Path dir) throws Exception
	{
		final int nFrames = 20;
		final float[] phase = new float[N * N * nFrames];
		for (int t = 0; t < nFrames; t++)
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					final double delay = x < N / 2 ? 0.0 : 2.5;   // the left vessel is upstream
					phase[t * N * N + y * N + x] = (float)(0.6 * Math.PI * Math.exp(-Math.pow((t - 6.0 - delay) / 2.0, 2)));
				}
		final String phaseName = dir.resolve("phase").toString();
		final ReadableImage movie = this.write(phaseName, phase, nFrames);
		final SplineROI[][][] rois = new SplineROI[1][nFrames][];
		for (int t = 0; t < nFrames; t++)
			rois[0][t] = new SplineROI[] {circle(-8.0, 0.0, 3.0, t), circle(8.0, 0.0, 3.0, t)};

		final PWV pwv = new PWV(new GnuParser().parse(this.options(PWV.getCalcOptions()),
													  new String[] {"-h", phaseName, "-V", "150", "-T", "20", "-d", "100"}),
								false, false);
		final String out = this.run(movie, rois, pwv);
		assertEquals(2.0, this.value(out, "PWV=([-0-9.]+) m/s"), 0.05);
		assertEquals(90.0, this.value(out, "Peak flow velocity for ROI 1=([-0-9.]+) cm/s"), 0.5);

		// the VENC is optional on the command line: without it the flow is in arbitrary units, and
		// the lag is the same
		final PWV noVenc = new PWV(new GnuParser().parse(this.options(PWV.getCalcOptions()),
														 new String[] {"-h", phaseName, "-T", "20", "-d", "100"}),
								   false, false);
		assertEquals(2.0, this.value(this.run(movie, rois, noVenc), "PWV=([-0-9.]+) m/s"), 0.05);
	}

	/** A uniform 75 cm/s (half the VENC) through a circle of radius 4 mm carries 0.75 x 16 pi = 37.7 mL/s. */
	@Test
	void volumeFlowRateIsTheMeanVelocityTimesTheArea(@TempDir Path dir) throws Exception
	{
		final int nFrames = 3;
		final float[] phase = new float[N * N * nFrames];
		java.util.Arrays.fill(phase, (float)(Math.PI / 2.0));
		final String phaseName = dir.resolve("phase").toString();
		final ReadableImage movie = this.write(phaseName, phase, nFrames);
		final SplineROI[][][] rois = new SplineROI[1][nFrames][];
		for (int t = 0; t < nFrames; t++)
			rois[0][t] = new SplineROI[] {circle(0.0, 0.0, 4.0, t)};

		final VFR vfr = new VFR(new GnuParser().parse(this.options(VFR.getCalcOptions()),
													  new String[] {"-h", phaseName, "-V", "150", "-T", "40"}),
								false, false);
		final String out = this.run(movie, rois, vfr);
		assertEquals(75.0, this.value(out, "Mean flow velocity for ROI \"ROI 1\"=([-0-9.]+) cm/s"), 0.01);
		assertEquals(0.75 * 16.0 * Math.PI, this.value(out, "Peak VFR for ROI \"ROI 1\"=([-0-9.]+) mL/s"), 0.5);
	}

	/**
	 * Without -T, the time between frames of a movie of two slices comes from its trigger times,
	 * 40 ms apart from frame to frame.
	 */
	@Test
	void frameIntervalOfAMultiSliceMovieComesFromItsTriggerTimes(@TempDir Path dir) throws Exception
	{
		final int nSlices = 2, nFrames = 3;
		final NIFTIImage image = new NIFTIImage((short)N, (short)N, (short)nSlices, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.putPix(new float[N * N * nSlices * nFrames], true);
		final SplineROI[][][] rois = new SplineROI[nSlices][nFrames][];
		for (int t = 0; t < nFrames; t++)
			for (int s = 0; s < nSlices; s++)
			{
				image.putSliceInfo("<0x0018, 0x1060> Trigger Time", Float.toString(40.0f * t), t * nSlices + s);
				rois[s][t] = new SplineROI[] {circle(0.0, 0.0, 4.0, t * nSlices + s)};
			}
		final String phaseName = dir.resolve("phase").toString();
		image.write(phaseName);
		image.close();

		final VFR vfr = new VFR(new GnuParser().parse(this.options(VFR.getCalcOptions()), new String[] {"-h", phaseName, "-V", "150"}),
								false, false);
		final String out = this.run(ImageUtils.getReadableImage(phaseName), rois, vfr);
		assertEquals(40.0, this.value(out, "Time between frames=([-0-9.]+) ms"), 0.01);
	}

	private static SplineROI circle(final double x, final double y, final double r, final int slice) throws Exception
	{
		final SplineROI spline = new EllipticalROI(x, y, r, r, 0.0, ROIState.NORMAL).toSpline();
		spline.setSlice(slice);
		return spline;
	}

	private Options options(final org.apache.commons.cli.Option[] calcOptions)
	{
		final Options options = new Options();
		for (org.apache.commons.cli.Option option : calcOptions)
			options.addOption(option);
		return options;
	}

	/** Runs the calculation in a worker without a frame, and returns what it printed. */
	private String run(final ReadableImage movie, final SplineROI[][][] rois, final ROICalculation calculation)
	{
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			final ROIPropagateWorker worker = new ROIPropagateWorker(new ReadableImage[] {movie}, rois, calculation, false);
			assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		}
		finally
		{
			System.setOut(stdout);
		}
		return printed.toString();
	}

	private double value(final String printed, final String regex)
	{
		final Matcher matcher = Pattern.compile(regex).matcher(printed);
		assertEquals(true, matcher.find(), "no match for " + regex + " in:\n" + printed);
		return Double.parseDouble(matcher.group(1));
	}

	private ReadableImage write(final String name, final float[] pix, final int nFrames) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)N, (short)N, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.putPix(pix, true);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
