package com.velsavia.contour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.brainatrophy.LesionSegmentationType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.StandInImages;
import com.velsavia.image.template.StandInTemplates;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.platform.ExitStatus;

import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Classifies a T1-w image of the stand-in head into GM, WM and CSF, as BrainAtrophy's worker does
 * once the template's priors and positions are registered to it: the head in the template's own
 * space, so the priors (templates.jar on the class path, the stand-in that the build writes from
 * stubs/) and the identity position image fit it, with noise, and the MRF strength that BrainAtrophy
 * takes by default.
 */
class EMClassifyWorkerTest
{
	private static final int NC = StandInTemplates.NC, NR = StandInTemplates.NR, NS = StandInTemplates.NS;
	private static final float VOXEL = StandInTemplates.VOXEL;

	@Test
	void theVolumesOfTheNoisyHeadComeOutAsTheyAreWithTheMrfOn(@TempDir Path dir) throws Exception
	{
		final int n = NC * NR * NS;
		final double[] volumes = new double[3];   // GM, WM and CSF in ml
		final boolean[] deep = new boolean[n];   // voxels whose centre is in a putamen or pallidum
		final double voxelMl = VOXEL * VOXEL * VOXEL / 1000.0;
		final float[] t1 = StandInImages.head(0, NS, StandInTemplates.T1, new double[0][], 0, 0, new Random(1));
		for (int s = 0, i = 0; s < NS; s++)
			for (int r = 0; r < NR; r++)
				for (int c = 0; c < NC; c++, i++)
				{
					final double x = (c + 0.5 - NC / 2.0) * VOXEL, y = (r + 0.5 - NR / 2.0) * VOXEL, z = (s + 0.5 - NS / 2.0) * VOXEL;
					final float[] f = StandInTemplates.fractionsAt(x, y, z, VOXEL);
					volumes[0] += (f[StandInTemplates.GREY] + f[StandInTemplates.PUTAMEN] + f[StandInTemplates.PALLIDUM]) * voxelMl;
					volumes[1] += f[StandInTemplates.WHITE] * voxelMl;
					volumes[2] += (f[StandInTemplates.CSF] + f[StandInTemplates.VENTRICLE]) * voxelMl;
					final int centre = StandInTemplates.tissueAt(x, y, z);
					deep[i] = centre == StandInTemplates.PUTAMEN || centre == StandInTemplates.PALLIDUM;
				}

		// the arguments as BrainAtrophyWorker passes them, for one time point, no FLAIR and MRF strength 5
		final EMClassifyWorker worker = new EMClassifyWorker(null, "BrainAtrophy",
				new ReadableImage[] {StandInImages.write(dir.resolve("rT1"), t1, NS, 1)}, null,
				TemplateImages.loadIcbmGm(), TemplateImages.loadIcbmWm(), TemplateImages.loadIcbmCsf(), TemplateImages.loadIcbmLv(),
				StandInImages.write(dir.resolve("outPosition"), StandInImages.position(0, NS), NS, 3), null, 5.0f, null, LesionSegmentationType.NONE, null, 0.5f,
				false, null, true, dir.resolve("out").toString(), "Brain Atrophy", false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);

		// what is left is partial volume at 4 mm: the CSF shell is about one voxel thick
		assertEquals(volumes[0], worker.gmVolumes[0], 0.02 * volumes[0], "GM");
		assertEquals(volumes[1], worker.wmVolumes[0], 0.06 * volumes[1], "WM");
		assertEquals(volumes[2], worker.csfVolumes[0], 0.05 * volumes[2], "CSF");
		// and the putamens and pallidums, whose intensities lie between GM and WM, stay GM
		int deepCount = 0, deepGm = 0;
		for (int i = 0; i < n; i++)
			if (deep[i])
			{
				deepCount++;
				if (worker.tissueProbabilities[0][EMClassifyWorker.GM_CLASS][i] > worker.tissueProbabilities[0][EMClassifyWorker.WM_CLASS][i])
					deepGm++;
			}
		assertTrue(deepGm >= deepCount - 2, deepGm + " of the " + deepCount + " voxels of the putamens and pallidums are GM");
	}

	@Test
	void aLesionCoveringTheWholeBrainLoadsGmAndWmFully() throws Exception
	{
		// one GM-dominant and one WM-dominant voxel, both in the lesion
		final float[] loads = ContentRatios.computeRatios(new float[] {1f, 1f}, new float[] {0.8f, 0.3f}, new float[] {0.2f, 0.7f});
		assertEquals(1f, loads[0], 1e-6f, "GM");
		assertEquals(1f, loads[1], 1e-6f, "WM");
		assertEquals(1f, loads[2], 1e-6f, "total");
	}
}
