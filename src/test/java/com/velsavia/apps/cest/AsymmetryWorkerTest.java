package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
 * Computes the Z-spectrum asymmetry as the Asymmetry program does past its licence check: at each
 * pixel, (S(-offset) - S(+offset)) / S0, with the spectrum shifted by the B0 map.
 */
class AsymmetryWorkerTest
{
	@Test
	void writesTheAsymmetryAtTheOffsetScaledByS0(@TempDir Path dir) throws Exception
	{
		// 2 x 2 pixels, one slice location, five frequency offsets stored as five slices
		final float[] offsets = {-2.0f, -1.0f, 0.0f, 1.0f, 2.0f};
		final ReadableImage spectra = this.writeImage(dir.resolve("z").toString(), 5,
													  new float[] {90, 50, 70, 40,    // -2 ppm
																   80, 50, 70, 30,    // -1 ppm
																   10, 5, 7, 4,       //  0 ppm
																   60, 50, 50, 30,    // +1 ppm
																   95, 50, 70, 40});  // +2 ppm
		final ReadableImage s0 = this.writeImage(dir.resolve("s0").toString(), 1, new float[] {100, 50, 80, 40});
		final ReadableImage b0 = this.writeImage(dir.resolve("b0").toString(), 1, new float[] {0, 0, 0, 0});

		final AsymmetryWorker worker = new AsymmetryWorker(new ReadableImage[] {spectra},
														   1,                          // slice locations
														   true,
														   offsets,
														   new float[] {1.0f, 1.0f},   // asymmetry at 1 ppm
														   s0,
														   b0,
														   null,                       // no threshold
														   null,                       // no mask
														   (File)null,                 // no mask ROIs
														   false);                     // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		File output = null;
		for (File f : dir.toFile().listFiles())
			if (f.getName().contains("_Asym_1.0"))
				output = f;
		assertNotNull(output, "no asymmetry image written");
		// The worker works in radiological orientation, and the output image may store its axes the
		// other way round, so the pixels are compared in radiological orientation: the asymmetry is
		// 0.2 where S0 is 100, 0.25 where S0 is 80 and 0 elsewhere.
		final float[] s0Pixels = (float[])ImageUtils.getReadableImage(dir.resolve("s0").toString()).getPix(true);
		final float[] expected = new float[4];
		for (int i = 0; i < 4; i++)
			expected[i] = s0Pixels[i] == 100 ? 0.2f : s0Pixels[i] == 80 ? 0.25f : 0.0f;
		try (ReadableImage out = ImageUtils.getReadableImage(output))
		{
			assertArrayEquals(expected, (float[])out.getPix(true), 1.0e-5f);
		}
	}

	/**
	 * Contiguous offsets in several images: one image per slice location, each holding every
	 * frequency offset. Each location's asymmetry comes from its own image.
	 */
	@Test
	void readsEachSliceLocationFromItsOwnImage(@TempDir Path dir) throws Exception
	{
		final float[] offsets = {-2.0f, -1.0f, 0.0f, 1.0f, 2.0f};
		final ReadableImage[] locations = {
			this.writeImage(dir.resolve("z1").toString(), 5, new float[] {90, 50, 70, 40, 80, 50, 70, 30, 10, 5, 7, 4,
																		  60, 50, 50, 30, 95, 50, 70, 40}),
			this.writeImage(dir.resolve("z2").toString(), 5, new float[] {90, 60, 50, 20, 90, 60, 50, 20, 10, 5, 7, 4,
																		  50, 60, 30, 20, 90, 60, 50, 20})};
		final ReadableImage s0 = this.writeImage(dir.resolve("s0").toString(), 2, new float[] {100, 50, 80, 40, 200, 50, 40, 40});
		final ReadableImage b0 = this.writeImage(dir.resolve("b0").toString(), 2, new float[8]);

		final AsymmetryWorker worker = new AsymmetryWorker(locations, 2, true, offsets, new float[] {1.0f, 1.0f},
														   s0, b0, null, null, (File)null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		// (S(-1 ppm) - S(+1 ppm)) / S0 at each pixel of each location, all read in the worker's
		// radiological orientation
		final float[] s0Pixels = (float[])ImageUtils.getReadableImage(dir.resolve("s0").toString()).getPix(true);
		final float[] expected = new float[8];
		for (int loc = 0; loc < 2; loc++)
		{
			final float[] z = (float[])ImageUtils.getReadableImage(dir.resolve("z" + (loc + 1)).toString()).getPix(true);
			for (int i = 0; i < 4; i++)
				expected[loc * 4 + i] = (z[4 + i] - z[12 + i]) / s0Pixels[loc * 4 + i];
		}
		try (ReadableImage out = ImageUtils.getReadableImage(worker.outputImage.getSuggestedFileName()))
		{
			assertArrayEquals(expected, (float[])out.getPix(true), 1.0e-5f);
		}
	}

	private ReadableImage writeImage(final String name, final int nSlices, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)nSlices, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
