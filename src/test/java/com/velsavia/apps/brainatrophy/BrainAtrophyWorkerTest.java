package com.velsavia.apps.brainatrophy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.StandInImages;
import com.velsavia.image.template.StandInTemplates;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BrainAtrophy -l on one time point, T1-w and FLAIR, with the default lesion statistics (the
 * shipped RegionStats.ser, trained in the stand-in atlas's space): the worker is created as the
 * main creates it, with its default MRF strength and lesion threshold. It resumes from the files
 * that a previous run left beside the images (the registered images, the template's priors and
 * position image), as it does when they exist: here the stand-in head in the template's own space,
 * with two white matter lesions 16 mm across, bright on FLAIR.
 */
class BrainAtrophyWorkerTest
{
	private static final int NC = StandInTemplates.NC, NR = StandInTemplates.NR, NS = StandInTemplates.NS;
	private static final float VOXEL = StandInTemplates.VOXEL;
	/** The slab of the template's slices that the images cover, 64 mm about the lesions. */
	private static final int FIRST = 20, SLICES = 16;

	@Test
	void theLesionsAreFound(@TempDir Path dir) throws Exception
	{
		final float[] flair = {0, 300, 30, 80, 550, 450, 80, 520, 480};
		final double[][] lesions = {{-30, 20, 10}, {30, 20, 10}};
		final int n = NC * NR * SLICES;
		final Random random = new Random(1);
		final float[] t1 = StandInImages.head(FIRST, SLICES, StandInTemplates.T1, lesions, 8, 300, random);
		final float[] fl = StandInImages.head(FIRST, SLICES, flair, lesions, 8, 900, random);
		final ReadableImage[][] images = {{StandInImages.write(dir.resolve("t1"), t1, SLICES, 1)}, {StandInImages.write(dir.resolve("fl"), fl, SLICES, 1)}};
		StandInImages.write(dir.resolve("rt1"), t1, SLICES, 1).close();
		StandInImages.write(dir.resolve("rfl"), fl, SLICES, 1).close();
		final ReadableImage[] priors = {TemplateImages.loadIcbmGm(), TemplateImages.loadIcbmWm(), TemplateImages.loadIcbmCsf(), TemplateImages.loadIcbmLv()};
		final String[] priorNames = {"GMPrior", "WMPrior", "CSFPrior", "LVPrior"};
		for (int k = 0; k < priors.length; k++)
			StandInImages.write(dir.resolve("out" + priorNames[k]),
				  Arrays.copyOfRange(priors[k].getPresentationPixelDataType().getPixelsAsFloat(priors[k].getPix(true)), FIRST * NC * NR, FIRST * NC * NR + n), SLICES, 1).close();
		StandInImages.write(dir.resolve("outPosition"), StandInImages.position(FIRST, SLICES), SLICES, 3).close();

		// the arguments as BrainAtrophy's main passes them with -l, and its default MRF strength and lesion threshold
		final BrainAtrophyWorker worker = new BrainAtrophyWorker(images, null, false, false, 5.0f, LesionSegmentationType.AUTOMATIC,
				null, 0.5f, dir.resolve("out").toString(), false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		final List<ROI> found = ROI.getROIs(new FileInputStream(dir.resolve("rfl.roi").toFile()));
		assertFalse(found.isEmpty(), "no lesion outlines");
		for (ROI roi : found)
		{
			final double z = (FIRST + roi.getSlice() + 0.5 - NS / 2.0) * VOXEL;
			assertTrue(Math.abs(z - 10) <= 8 + VOXEL, "an outline on slice " + roi.getSlice() + ", away from the lesions");
		}
	}
}
