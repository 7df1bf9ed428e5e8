package com.velsavia.apps.perfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.multisliceimage.ImageName;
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
 * Runs a DSC analysis as the Perfusion program does past its licence check (T2*-weighted data,
 * automatic AIF with the program's default candidate and pixel counts, which exceed the image's
 * pixels, the program's default echo time, relaxivities and haematocrits), on a series with a
 * gamma-variate bolus: arterial pixels carry the whole bolus, tissue pixels a fixed fraction of it,
 * so the CBV map holds that fraction, in percent as the model declares.
 */
class PerfusionWorkerTest
{
	@Test
	void tissueBloodVolumeIsTheFractionOfTheArterialBolus(@TempDir Path dir) throws Exception
	{
		final int n = 8, nTimes = 40;
		final float te = 0.060f, fraction = 0.04f;
		final float[] pix = new float[n * n * nTimes];
		for (int t = 0; t < nTimes; t++)
		{
			final double s = t - 10.0;   // the bolus arrives at 10 s
			final double r2 = s <= 0 ? 0.0 : 0.08 * s * s * s * Math.exp(-s / 1.5); // delta R2* of blood, 1/s
			for (int p = 0; p < n * n; p++)
			{
				final double f = (Math.abs(p / n - 4) <= 2 && Math.abs(p % n - 4) <= 2) ? 1.0 : fraction; // 25 arterial pixels
				pix[t * n * n + p] = (float)(1000.0 * Math.exp(-te * f * r2));
			}
		}
		final String inName = dir.resolve("dsc").toString();
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)nTimes, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pix, true);
		image.write(inName);
		image.close();

		final String outName = dir.resolve("perf").toString();
		final PerfusionWorker worker = new PerfusionWorker(new ReadableImage[] {ImageUtils.getReadableImage(inName)}, outName, false,
														   nTimes, 0, 1.0f, 4.0f /* image 5 */, (Float)null, SequenceType.T2,
														   60.0f, 1.0f, 1.0f, 0.45f, 0.45f, (Double)null, 0,
														   (String)null, (String)null, 500, 20, false, 20.0f,
														   false, 0.35f, (MaskBitSet)null, (File)null, false, 0.0f, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		try (ReadableImage cbv = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "CBV")))
		{
			final float[] values = (float[])cbv.getPix(true);
			assertEquals(100f * fraction, values[0], 0.2f);
			assertEquals(100f * fraction, values[n * n - 1], 0.2f);
		}
	}
}
