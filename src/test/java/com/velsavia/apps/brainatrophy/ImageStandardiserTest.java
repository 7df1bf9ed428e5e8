package com.velsavia.apps.brainatrophy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Standardises a T1-weighted and a FLAIR image with their tissue probabilities, as the
 * ImageStandardiser program does (it needs no licence; its main writes StandardT1 and StandardFLAIR
 * to the working folder, so it runs here in a process of its own in a temporary folder): grey matter
 * goes to 0 and white matter to 1 in T1, ventricular CSF to 0 and white matter to 1 in FLAIR.
 */
class ImageStandardiserTest
{
	private static final int N = 32;
	private static final int CSF = 1, WM = 2, GM = 3;

	@Test
	void tissuesTakeTheirStandardIntensities(@TempDir Path dir) throws Exception
	{
		final int[] tissue = new int[N * N * N];
		for (int s = 0, i = 0; s < N; s++)
			for (int r = 0; r < N; r++)
				for (int c = 0; c < N; c++, i++)
				{
					final double d = Math.sqrt(sq(c + 0.5 - N / 2.0) + sq(r + 0.5 - N / 2.0) + sq(s + 0.5 - N / 2.0));
					tissue[i] = d <= 3.5 ? CSF : d <= 8.5 ? WM : d <= 12.5 ? GM : 0;
				}
		final String t1 = write(dir, "t1", tissue, new float[] {0, 200, 900, 600}, 20);
		final String flair = write(dir, "flair", tissue, new float[] {0, 100, 500, 700}, 20);
		final String gm = write(dir, "gm", tissue, new float[] {0, 0, 0, 1}, 0);
		final String wm = write(dir, "wm", tissue, new float[] {0, 0, 1, 0}, 0);
		final String csf = write(dir, "csf", tissue, new float[] {0, 1, 0, 0}, 0);

		final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
												   "-cp", System.getProperty("java.class.path"),
												   ImageStandardiser.class.getName(), t1, flair, gm, wm, csf, csf)
			.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		assertEquals(0, process.waitFor());

		try (ReadableImage t1Out = ImageUtils.getReadableImage(dir.resolve("StandardT1").toString());
			 ReadableImage flairOut = ImageUtils.getReadableImage(dir.resolve("StandardFLAIR").toString()))
		{
			final float[] t1Pix = (float[])t1Out.getPix(), flairPix = (float[])flairOut.getPix();
			assertEquals(0.0, mean(t1Pix, tissue, GM), 0.1, "T1 GM");
			assertEquals(1.0, mean(t1Pix, tissue, WM), 0.1, "T1 WM");
			assertEquals(0.0, mean(flairPix, tissue, CSF), 0.1, "FLAIR CSF");
			assertEquals(1.0, mean(flairPix, tissue, WM), 0.1, "FLAIR WM");
		}
	}

	private static double sq(final double v)
	{
		return v * v;
	}

	private static String write(final Path dir, final String fileName, final int[] tissue, final float[] values,
								final float noise) throws Exception
	{
		final Random random = new Random(fileName.hashCode());
		final float[] pix = new float[tissue.length];
		for (int i = 0; i < pix.length; i++)
			pix[i] = values[tissue[i]] + (float)random.nextGaussian() * noise;
		final NIFTIImage image = new NIFTIImage((short)N, (short)N, (short)N, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(1.0f);
		image.putPix(pix);
		final String name = dir.resolve(fileName).toString();
		image.write(name);
		image.close();
		return name;
	}

	/** The mean over the inner part of a tissue (away from its edges, which the filters blur). */
	private static double mean(final float[] pix, final int[] tissue, final int which)
	{
		double sum = 0.0;
		int n = 0;
		for (int s = 1, i = N * N; s < N - 1; s++)
			for (int r = 0; r < N; r++)
				for (int c = 0; c < N; c++, i++)
					if (tissue[i] == which && tissue[i - 1] == which && tissue[i + 1] == which
						&& tissue[i - N] == which && tissue[i + N] == which && tissue[i - N * N] == which && tissue[i + N * N] == which)
					{
						sum += pix[i];
						n++;
					}
		return sum / n;
	}
}
