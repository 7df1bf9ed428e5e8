package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Estimates pH as the pHEstimator program does past its licence check: the ratio of the second
 * image to the first is looked up in the calibration table, and pixels where the first image is
 * zero are left at zero.
 */
class pHWorkerTest
{
	@Test
	void mapsTheImageRatioThroughTheCalibrationCurve(@TempDir Path dir) throws Exception
	{
		final ReadableImage image1 = this.writeImage(dir.resolve("offset1").toString(), new float[] {100, 100, 100, 0});
		final ReadableImage image2 = this.writeImage(dir.resolve("offset2").toString(), new float[] {50, 75, 100, 30});
		final File calibration = dir.resolve("calibration.txt").toFile();
		Files.writeString(calibration.toPath(), "# pH ratio\n6.0 0.5\n7.0 1.0\n");

		final pHWorker worker = new pHWorker(image1, image2, false, calibration, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		// The worker works in radiological orientation, and the output image may store its axes the
		// other way round, so the pixels are compared in radiological orientation, each found by
		// its value in the second image.
		final float[] image2Pixels = (float[])ImageUtils.getReadableImage(dir.resolve("offset2").toString()).getPix(true);
		final float[] expected = new float[4];
		for (int i = 0; i < 4; i++)
			expected[i] = image2Pixels[i] == 50 ? 6.0f : image2Pixels[i] == 75 ? 6.5f : image2Pixels[i] == 100 ? 7.0f : 0.0f;
		try (ReadableImage out = ImageUtils.getReadableImage(dir.resolve("offset1_pH").toString()))
		{
			assertArrayEquals(expected, (float[])out.getPix(true), 1.0e-5f);
		}
	}

	private ReadableImage writeImage(final String name, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
