package com.velsavia.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * Fits a polynomial surface as the E-M classifier of BrainAtrophy fits its bias field
 * (ResidualSolverThread): each voxel comes with the variance of its value, and a voxel that no
 * tissue explains gets the variance 1E09, so that it does not pull the surface.
 */
class PolynomialSurfaceTest
{
	@Test
	void voxelsOfHugeVarianceDoNotPullTheSurface() throws NotFittedException
	{
		final int nc = 20, nr = 16, ns = 8;
		final float[] targets = new float[nc * nr * ns];
		final float[] variances = new float[targets.length];
		final BitSet mask = new BitSet(targets.length);
		mask.set(0, targets.length);
		// half the volume has a log bias of 0.2 known to 0.01; the other half is unexplained
		for (int i = 0; i < targets.length; i++)
		{
			final boolean explained = i % nc < nc / 2;
			targets[i] = explained ? 0.2f : 0.0f;
			variances[i] = explained ? 0.01f : 1E09f;
		}
		final float[] surface = new PolynomialSurface(targets, 4, mask, 104857, nc, nr, ns, variances).evaluateGrid((Double)null);
		for (int i = 0; i < surface.length; i += nc)
			assertEquals(0.2f, surface[i], 0.01f);   // the first column, among the explained voxels
	}
}
