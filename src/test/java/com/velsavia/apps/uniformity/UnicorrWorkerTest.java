/*
 * Builds a 32 x 32 x 8 float image whose central block rises linearly along x and is zero
 * elsewhere, then runs UnicorrWorker's doInBackground directly on the test thread. It reads back
 * the image written under CORRECTED_PREFIX and requires the block's coefficient of variation to be
 * less than half of what it was. A second test only checks the sizes that SplineResampler gives
 * when it refines a grid of zeros twofold on each axis.
 */
package com.velsavia.apps.uniformity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.spline.SplineResampler;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Corrects an image of a uniform block seen through a bias field that rises along x, as the
 * Unicorr program does past its licence check: the corrected image that it writes is far more
 * uniform inside the block than the input.
 */
class UnicorrWorkerTest
{
	private static final short N_COLS = 32, N_ROWS = 32, N_SLICES = 8;

	@Test
	void biasFieldIsCorrected(@TempDir Path dir) throws Exception
	{
		final float[] pix = new float[N_COLS * N_ROWS * N_SLICES];
		// Inside the block x runs from 4 to 27, so the value goes from about 1000 * (0.7 + 0.6 * 4
		// / 31) = 777 up to about 1223; z is never tested, so every slice holds the same pattern.
		for (int z = 0; z < N_SLICES; z++)
			for (int y = 0; y < N_ROWS; y++)
				for (int x = 0; x < N_COLS; x++)
					if (inBlock(x, y))
						pix[(z * N_ROWS + y) * N_COLS + x] = 1000.0f * (0.7f + 0.6f * x / (N_COLS - 1));
		final String name = dir.resolve("biased").toString();
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		// With 2 mm voxels the image spans 64 x 64 x 16 mm.
		image.setPixelSpacing(new Float[]{2.0f, 2.0f, 2.0f});
		image.putPix(pix);
		image.write(name);
		image.close();

		final UnicorrWorker worker = new UnicorrWorker(ImageUtils.getReadableImage(name), false, null,
													   3, null, null, null, 50, false);
		// Because doInBackground is called directly, its return value is the run's exit status.
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage corrected = ImageUtils.getReadableImage(ImageName.addPrefix(name, UnicorrWorker.CORRECTED_PREFIX)))
		{
			// Converting through the presentation pixel type puts the output in the same float
			// units as the input, so the two variations can be compared.
			final float[] out = corrected.getPresentationPixelDataType().getPixelsAsFloat(corrected.getPix());
			final double before = variation(pix), after = variation(out);
			assertTrue(after < 0.5 * before, "coefficient of variation " + after + " after, " + before + " before");
		}
	}

	@Test
	void theBiasGridIsRefinedAlongItsOwnAxes() throws Exception
	{
		// a grid of 8 columns, 5 rows and 5 slices refined once at cubic order has 2n - 3 points a side
		final NIFTIImage grid = new NIFTIImage((short)8, (short)5, (short)5, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		grid.putPix(new float[8 * 5 * 5], true);
		final NIFTIImage image = new NIFTIImage((short)16, (short)10, (short)10, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		// 2n - 3 gives 13 for the 8-point axis and 7 for each 5-point axis; the assertion expects
		// the 13-point axis last in getDims order.
		final WritableImage refined = new SplineResampler(image, grid, 3, null).resample(new int[]{2, 2, 2}, null);
		assertArrayEquals(new int[]{7, 7, 13}, refined.getDims());
	}

	private static boolean inBlock(final int x, final int y)
	{
		// Selects 24 x 24 pixels per slice, so variation averages over 24 * 24 * 8 = 4608 voxels
		// and n is never zero.
		return x >= 4 && x < N_COLS - 4 && y >= 4 && y < N_ROWS - 4;
	}

	/** The coefficient of variation inside the block. */
	private static double variation(final float[] pix)
	{
		double sum = 0.0, sumSq = 0.0;
		int n = 0;
		for (int z = 0; z < N_SLICES; z++)
			for (int y = 0; y < N_ROWS; y++)
				for (int x = 0; x < N_COLS; x++)
					if (inBlock(x, y))
					{
						final double v = pix[(z * N_ROWS + y) * N_COLS + x];
						sum += v;
						sumSq += v * v;
						n++;
					}
		final double mean = sum / n;
		// Uses the population variance, sumSq / n - mean squared; it needs a non-zero mean, which
		// the block holds before correction.
		return Math.sqrt(sumSq / n - mean * mean) / mean;
	}
}
