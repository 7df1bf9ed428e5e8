package com.velsavia.apps.brainatrophy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.template.StandInImages;
import com.velsavia.image.template.StandInTemplates;
import com.velsavia.platform.ExitStatus;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trains the lesion statistics of each atlas region, as the RegionTrain program does with
 * -b train -f FLAIR -t T1 -s stats: the regions come from the atlas in templates.jar on the
 * class path (the stand-in that the build writes from stubs/). One subject, in the stand-in's
 * space, as BrainAtrophy leaves it: bias-corrected T1-w and FLAIR images, tissue posteriors, the
 * position image and outlines of its two white matter lesions, 12 mm across.
 */
class RegionTrainTest
{
	private static final int NC = StandInTemplates.NC, NR = StandInTemplates.NR, NS = StandInTemplates.NS;
	private static final float VOXEL = StandInTemplates.VOXEL;

	@Test
	void eachAtlasRegionGetsItsStatisticsAndTheLesionsAreInTheWhiteMatter(@TempDir Path dir) throws Exception
	{
		final float[] flair = {0, 300, 30, 80, 550, 450, 80, 520, 480};
		final double[][] lesions = {{-30, 20, 10}, {30, 20, 10}};
		final int n = NC * NR * NS;
		final Random random = new Random(1);
		final float[][] images = new float[5][n];   // T1-w, FLAIR, GM, WM and CSF
		images[0] = StandInImages.head(0, NS, StandInTemplates.T1, new double[0][], 0, 0, random);
		images[1] = StandInImages.head(0, NS, flair, lesions, 6, 900, random);
		for (int s = 0, i = 0; s < NS; s++)
			for (int r = 0; r < NR; r++)
				for (int c = 0; c < NC; c++, i++)
				{
					final double x = (c + 0.5 - NC / 2.0) * VOXEL, y = (r + 0.5 - NR / 2.0) * VOXEL, z = (s + 0.5 - NS / 2.0) * VOXEL;
					final float[] f = StandInTemplates.fractionsAt(x, y, z, VOXEL);
					images[2][i] = f[StandInTemplates.GREY] + f[StandInTemplates.PUTAMEN] + f[StandInTemplates.PALLIDUM];
					images[3][i] = f[StandInTemplates.WHITE];
					images[4][i] = f[StandInTemplates.CSF] + f[StandInTemplates.VENTRICLE];
				}
		final Path subject = dir.resolve("subject1");
		subject.toFile().mkdir();
		final String[] names = {"bcrT1", "bcrFLAIR", "rT1_pGM", "rT1_pWM", "rT1_pCSF"};
		for (int k = 0; k < names.length; k++)
			StandInImages.write(subject.resolve(names[k]), images[k], NS, 1).close();
		StandInImages.write(subject.resolve("trainPosition"), StandInImages.position(0, NS), NS, 3).close();
		try (PrintWriter roi = new PrintWriter(subject.resolve("rFLAIR.roi").toFile()))
		{
			for (double[] l : lesions)
				for (int s = 0; s < NS; s++)
				{
					final double z = (s + 0.5 - NS / 2.0) * VOXEL, halfWidth = Math.sqrt(36 - (z - l[2]) * (z - l[2]));
					if (halfWidth > 0)
						roi.printf(Locale.US, "Begin Rectangular ROI%nSlice=%d%nBegin Shape%nX=%f; Y=%f; Width=%f; Height=%f%n" +
											  "End Shape%nEnd Rectangular ROI%n", s, l[0] - halfWidth, l[1] - halfWidth, 2 * halfWidth, 2 * halfWidth);
				}
		}

		// the arguments as RegionTrain's main passes them
		final String stats = dir.resolve("stats").toString();
		final RegionTrainWorker worker = new RegionTrainWorker(null, stats, new String[] {dir.toString()}, "FLAIR", "T1", "train", false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		final RegionStats[] read = RegionStats.read(stats + ".ser");
		final String[] regions = Arrays.stream(read).map(RegionStats::getName).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] {"Cerebral White Matter", "Lateral Ventricle", "Pallidum", "Putamen",
										"Superior Frontal", "Superior Parietal"}, regions);
		final RegionStats white = Arrays.stream(read).filter(r -> r.getName().equals("Cerebral White Matter")).findAny().get();
		final RegionStats grey = Arrays.stream(read).filter(r -> r.getName().equals("Superior Frontal")).findAny().get();
		assertFalse(white.hasNoLesions());
		// normal white matter is darker on FLAIR than grey, by 100 of a noise of 15 (in SD units of grey)
		assertTrue(white.getNormalMean(0.0f, 1.0f) < grey.getNormalMean(0.0f, 1.0f) - 3.0f);
	}
}
