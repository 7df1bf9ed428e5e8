package com.velsavia.apps.perfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a Tofts analysis as the DCEMRI program does past its licence check (FLASH data with an M0
 * map, an AIF file, the default model), on a series made from known Ktrans and ve: the maps give
 * them back.
 */
class DCEMRIWorkerTest
{
	private static final double DT = 2.0, TR = 0.005, ALPHA = Math.toRadians(30.0), R10 = 1.0, RELAXIVITY = 4.5, M0 = 1000.0;

	@Test
	void toftsMapsGiveBackTheKtransAndVeOfTheSeries(@TempDir Path dir) throws Exception
	{
		final String outName = this.analyse(dir, new ToftsModel());
		try (ReadableImage ktransMap = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "Ktrans"));
			 ReadableImage veMap = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "ve")))
		{
			assertEquals(0.5f, ((float[])ktransMap.getPix(true))[5], 0.025f);  // ml/ml/min
			assertEquals(25.0f, ((float[])veMap.getPix(true))[5], 1.25f);      // %
		}
	}

	@Test
	void oneCompartmentMttIsInSeconds(@TempDir Path dir) throws Exception
	{
		final String outName = this.analyse(dir, new OneCmptModel());
		try (ReadableImage mttMap = ImageUtils.getReadableImage(ImageName.addSuffix(outName, "MTT")))
		{
			assertEquals(30.0f, ((float[])mttMap.getPix(true))[5], 1.5f); // vd 25 % / F 0.5 /min = 0.5 min
		}
	}

	/** Analyses, with the given model, a series made from Ktrans 0.5 /min and ve 25 %; returns the output name. */
	private String analyse(final Path dir, final DCEMRIModel model) throws Exception
	{
		final int n = 4, nTimes = 80;
		final double ktrans = 0.5 / 60.0, ve = 0.25; // Ktrans 0.5 /min
		final StringBuilder aifText = new StringBuilder();
		final float[] pix = new float[n * n * nTimes];
		for (int t = 0; t < nTimes; t++)
		{
			aifText.append(t * DT).append(' ').append(plasma(t * DT - 20.0)).append('\n'); // the bolus leaves 20 s
			// tissue concentration: Ktrans times the AIF convolved with exp(-kep t)
			double ct = 0.0;
			for (double u = 0.0; u < t * DT - 20.0; u += 0.01)
				ct += plasma(u + 0.005) * Math.exp(-(ktrans / ve) * (t * DT - 20.0 - u - 0.005)) * 0.01;
			ct *= ktrans;
			final double e1 = Math.exp(-TR * (R10 + RELAXIVITY * ct));
			final float signal = (float)(M0 * Math.sin(ALPHA) * (1.0 - e1) / (1.0 - Math.cos(ALPHA) * e1));
			for (int p = 0; p < n * n; p++)
				pix[t * n * n + p] = signal;
		}
		final File aifFile = dir.resolve("plasma.aif").toFile();
		Files.writeString(aifFile.toPath(), aifText.toString());
		final ReadableImage series = this.write(dir.resolve("dce").toString(), n, nTimes, pix);
		final float[] m0 = new float[n * n];
		java.util.Arrays.fill(m0, (float)M0);
		final ReadableImage m0Map = this.write(dir.resolve("m0").toString(), n, 1, m0);

		final String outName = dir.resolve("tofts").toString();
		final DCEMRIWorker worker = new DCEMRIWorker(new ReadableImage[] {series}, outName, null, null, null, false,
													 nTimes, 0, (float)DT, 20.0f, (Float)null, SequenceType.FLASH,
													 ConversionParams.M0, m0Map, 5.0f /* ms */, 30.0f /* degrees */,
													 (float)RELAXIVITY, (float)RELAXIVITY, 0.45f, (Double)null, model, 0,
													 null, null, aifFile.getPath(), 500, 20, false, false, 0.35f,
													 (MaskBitSet)null, (File)null, false, 0.0f, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		return outName;
	}

	/** The plasma concentration, s seconds after the bolus arrives: a first pass and a slow washout. */
	private static double plasma(final double s)
	{
		return s <= 0.0 ? 0.0 : 5.0 * (s / 8.0) * Math.exp(1.0 - s / 8.0) + (1.0 - Math.exp(-s / 10.0)) * Math.exp(-s / 300.0);
	}

	private ReadableImage write(final String name, final int n, final int nFrames, final float[] pix) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)n, (short)n, (short)1, (short)nFrames, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pix, true);
		image.write(name);
		image.close();
		return ImageUtils.getReadableImage(name);
	}
}
