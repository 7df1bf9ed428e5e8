package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Estimates the B0 map as the WASSR program does past its licence check: the water saturation
 * spectrum of every pixel is symmetric about the B0 shift, which is written to a "_B0" image.
 */
class WASSRWorkerTest
{
	@Test
	void findsTheCentreOfSymmetryOfTheSpectra(@TempDir Path dir) throws Exception
	{
		final float shift = 0.3f; // ppm
		final int nOffsets = 21;
		final float[] offsets = new float[nOffsets];
		final float[] pixels = new float[nOffsets * 4];
		for (int f = 0; f < nOffsets; f++)
		{
			offsets[f] = -1.0f + 0.1f * f;
			final double x = (offsets[f] - shift) / 0.4;
			for (int p = 0; p < 4; p++)
				pixels[f * 4 + p] = (float)(1000.0 - 800.0 / (1.0 + x * x));
		}
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)nOffsets, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		final String name = dir.resolve("wassr").toString();
		image.write(name);
		image.close();

		final WASSRWorker worker = new WASSRWorker(new ReadableImage[] {ImageUtils.getReadableImage(name)},
												   1,              // slice locations
												   false,
												   offsets,
												   null,           // default search range
												   null,           // default smoothness
												   null,           // no threshold
												   (MaskBitSet)null,
												   (File)null,
												   false,          // not slice by slice
												   false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		try (ReadableImage out = ImageUtils.getReadableImage(dir.resolve("wassr_B0").toString()))
		{
			for (float b0 : (float[])out.getPix())
				assertEquals(shift, b0, 0.02f);
		}
	}

	/**
	 * WASSR -v on an image of fewer than 30 pixels: the progress dots of the pixelwise estimate
	 * must not divide by zero.
	 */
	@Test
	void verboseRunOnASmallImage(@TempDir Path dir) throws Exception
	{
		final float[] offsets = {-1.0f, -0.5f, 0.0f, 0.5f, 1.0f};
		final float[] pixels = new float[offsets.length * 4];
		for (int f = 0; f < offsets.length; f++)
			for (int p = 0; p < 4; p++)
				pixels[f * 4 + p] = 1000.0f - 800.0f / (1.0f + offsets[f] * offsets[f] / 0.16f);
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)offsets.length, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		final String name = dir.resolve("small").toString();
		image.write(name);
		image.close();

		final WASSRWorker worker = new WASSRWorker(new ReadableImage[] {ImageUtils.getReadableImage(name)},
												   1, false, offsets, null, null, null, (MaskBitSet)null, (File)null,
												   false,
												   true);          // verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
	}
}
