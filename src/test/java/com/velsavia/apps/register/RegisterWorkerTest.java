package com.velsavia.apps.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Registers an image of a blob to a copy of it moved along x, with translation only, as the
 * Register program does past its licence check: the registered image that it writes lies on the
 * fixed image far better than the moving image does. The cost is normalised correlation.
 */
class RegisterWorkerTest
{
	private static final short N_COLS = 24, N_ROWS = 24, N_SLICES = 8;

	@Test
	void shiftedBlobIsRegistered(@TempDir Path dir) throws Exception
	{
		final float[] fixedPix = blob(11.0f);
		final float[] movingPix = blob(13.5f);
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, fixedPix);
		writeImage(movingName, movingPix);

		final RegisterWorker worker = new RegisterWorker(ImageUtils.getReadableImage(fixedName),
			new ReadableImage[]{ImageUtils.getReadableImage(movingName)},
			new TransformParams("T"), false, false, true,
			null, null, null, CostFunction.NORMALISED_CORRELATION, null, null, null,
			RegisterWorker.SAMPLE_INTERPOLATION, false, false, false, true,
			null, 1.0f, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage registered = ImageUtils.getReadableImage(ImageName.addPrefix(movingName, "r")))
		{
			final float[] registeredPix = registered.getPresentationPixelDataType().getPixelsAsFloat(registered.getPix());
			final double before = rms(movingPix, fixedPix);
			final double after = rms(registeredPix, fixedPix);
			assertTrue(after < 0.3 * before, "rms difference " + after + " after, " + before + " before");
		}
	}

	/**
	 * A registration that fails (an RMS-difference cost against a moving image of zeros, whose
	 * intensity scale cannot be found) ends with NON_SPECIFIC_ERROR and the registration's message.
	 */
	@Test
	void failedRegistrationIsReported(@TempDir Path dir) throws Exception
	{
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, blob(11.0f));
		writeImage(movingName, new float[N_COLS * N_ROWS * N_SLICES]);

		final RegisterWorker worker = new RegisterWorker(ImageUtils.getReadableImage(fixedName),
			new ReadableImage[]{ImageUtils.getReadableImage(movingName)},
			new TransformParams("T"), false, false, true,
			null, null, null, CostFunction.RMS_DIFF, null, null, null,
			RegisterWorker.SAMPLE_INTERPOLATION, false, false, false, false,
			null, 1.0f, false, false);
		assertEquals(ExitStatus.NON_SPECIFIC_ERROR, worker.doInBackground(), worker.errorMessage);
		assertTrue(worker.errorMessage.contains("all pixels are below the threshold"), worker.errorMessage);
	}

	/** A Gaussian blob of amplitude 1000 centred at x = centreX, mid-volume in y and z. */
	private static float[] blob(final float centreX)
	{
		final float[] pix = new float[N_COLS * N_ROWS * N_SLICES];
		for (int z = 0; z < N_SLICES; z++)
			for (int y = 0; y < N_ROWS; y++)
				for (int x = 0; x < N_COLS; x++)
				{
					final double r2 = (x - centreX) * (x - centreX) + (y - 11.5) * (y - 11.5) + (z - 3.5) * (z - 3.5);
					pix[(z * N_ROWS + y) * N_COLS + x] = (float)(1000.0 * Math.exp(-r2 / (2.0 * 3.0 * 3.0)));
				}
		return pix;
	}

	private static double rms(final float[] a, final float[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum / a.length);
	}

	private static void writeImage(final String name, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
		image.putPix(pixels);
		image.write(name);
		image.close();
	}
}
