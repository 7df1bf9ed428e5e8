/*
 * Builds a synthetic six-echo complex image with one slice per echo. Every pixel is a real water
 * amplitude plus a fat amplitude times the second term of the default fat spectrum's basis at that
 * echo, with both decayed at one exponential rate. The worker is run on it with the same
 * field-derived frequency and echo times. The water and fat maps it writes beside the input, under
 * the suffixes _Water and _Fat, must give back 70 and 30 within 2 at the centre pixel.
 */
package com.velsavia.apps.qfat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Separates fat and water in a multi-echo complex image, as the QFat program does past its licence
 * check with a field strength and echo times given on its command line.
 */
class QFatWorkerTest
{
	@Test
	void waterAndFatAmplitudesAreRecoveredFromTheEchoes(@TempDir Path dir) throws Exception
	{
		final double larmor = 3.0 * QFat.GYROMAGNETIC_RATIO;            // -fieldstrength 3
		final float[] echoTimes = {0.0012f, 0.0024f, 0.0036f, 0.0048f, 0.006f, 0.0072f}; // seconds, as parsed
		final short n = 8;
		final float water = 70.0f, fat = 30.0f, rate = 40.0f;
		// one complex image: a slice per echo
		final DoubleComplex[][] basis = FatSpectrum.DEFAULT.getBasis(2.0 * Math.PI * larmor, echoTimes);
		final NIFTIImage image = new NIFTIImage(n, n, (short)echoTimes.length, (short)1,
												ANZPixFormat.getInstance(PixelDataType.COMPLEX));
		// Real and imaginary parts interleave, two floats per complex pixel: 2 × 64 × 6 = 768
		// floats.
		final float[] pix = new float[2 * n * n * echoTimes.length];
		for (int e = 0; e < echoTimes.length; e++)
		{
			// Water and fat share one decay; at the first echo exp(-40 × 0.0012) ≈ 0.953.
			final double decay = Math.exp(-rate * echoTimes[e]);
			for (int i = 0; i < n * n; i++)
			{
				// Water adds to the real part only, so its phase is zero at every echo.
				pix[2 * (e * n * n + i)] = (float)((water + fat * basis[e][1].getReal()) * decay);
				pix[2 * (e * n * n + i) + 1] = (float)(fat * basis[e][1].getImag() * decay);
			}
		}
		image.putPix(pix);
		final String name = dir.resolve("echoes").toString();
		image.write(name);
		image.close();

		final QFatWorker worker = new QFatWorker(new ReadableImage[] {ImageUtils.getReadableImage(name)},
												 larmor, echoTimes, FatSpectrum.DEFAULT, null, Smoothness.DEFAULT,
												 5, null, null, false, false, false, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage w = ImageUtils.getReadableImage(name + "_Water");
			 ReadableImage f = ImageUtils.getReadableImage(name + "_Fat"))
		{
			// 64 / 2 + 4 = 36, which is row 4, column 4 of the 8 × 8 map.
			final int centre = n * n / 2 + n / 2;
			assertEquals(water, ((float[])w.getPix())[centre], 2.0f);
			assertEquals(fat, ((float[])f.getPix())[centre], 2.0f);
		}
	}
}
