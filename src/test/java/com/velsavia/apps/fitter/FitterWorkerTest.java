package com.velsavia.apps.fitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fits a T2 decay to three echo images, as the Fitter program does past its licence check: the
 * fitted T2 and M0 images hold the values the echoes were made from.
 */
class FitterWorkerTest
{
	@Test
	void t2FitOfThreeEchoImagesGivesTheT2AndM0(@TempDir Path dir) throws Exception
	{
		final short nCols = 4, nRows = 3, nSlices = 2;
		final float[] echoTimes = {10f, 40f, 80f};
		final float m0 = 1000f;
		final float t2 = 80f;
		final ReadableImage[] echoes = new ReadableImage[echoTimes.length];
		for (int e = 0; e < echoTimes.length; e++)
		{
			final float[] pixels = new float[nCols * nRows * nSlices];
			java.util.Arrays.fill(pixels, (float)(m0 * Math.exp(-echoTimes[e] / t2)));
			final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			final String name = dir.resolve("echo" + (e + 1)).toString();
			image.write(name);
			image.close();
			echoes[e] = ImageUtils.getReadableImage(name);
		}

		// output images that cannot be written (their folder is missing) fail the fit; the worker
		// closes its inputs, so they are opened again for the fit below
		final FitterWorker unwritable = new FitterWorker(new T2(), echoTimes, echoes, false, (Float)null, null, null,
														 dir.resolve("missing").resolve("fit").toString(),
														 true, false, false, 1.0, false);
		assertNotEquals(ExitStatus.NORMAL, unwritable.doInBackground());
		for (int e = 0; e < echoTimes.length; e++)
			echoes[e] = ImageUtils.getReadableImage(dir.resolve("echo" + (e + 1)).toString());

		final String outName = dir.resolve("fit").toString();
		final FitterWorker worker = new FitterWorker(new T2(),
													 echoTimes,
													 echoes,
													 false,           // invert mask
													 (Float)null,     // mask minimum value
													 null,            // binary mask
													 null,            // mask file
													 outName,
													 true,            // floating-point output
													 false,           // RMS error image
													 false,           // slices interleaved
													 1.0,             // mask threshold: every pixel is above it
													 false);          // verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage t2Image = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "T2"));
			 ReadableImage m0Image = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "M0")))
		{
			final float[] t2Pixels = (float[])t2Image.getPix();
			final float[] m0Pixels = (float[])m0Image.getPix();
			assertEquals(nCols * nRows * nSlices, t2Pixels.length);
			for (int i = 0; i < t2Pixels.length; i++)
			{
				assertEquals(t2, t2Pixels[i], 0.5f);
				assertEquals(m0, m0Pixels[i], 5f);
			}
		}
	}
}
