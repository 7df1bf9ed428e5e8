package com.velsavia.apps.diffusion;

import com.velsavia.math.GradientFunction;

/**
 * A model of the diffusion-weighted signals of a voxel, for non-linear fitting by
 * {@link com.velsavia.math.MultiVariateMarquardt}. The last value of each point passed to the model
 * is the index of the diffusion weighting (the row of the b-matrices); the values before it are the
 * model parameters, the first being the unweighted signal.
 */
abstract class DiffusionModel implements GradientFunction
{
	/**
	 * The b-matrix of each diffusion weighting, as {bxx, bxy, bxz, byy, byz, bzz}.
	 */
	final float[][] bMatrices;

	/**
	 * Constructs the model.
	 *
	 * @param bMatrices the b-matrix of each diffusion weighting, as {bxx, bxy, bxz, byy, byz, bzz}.
	 */
	DiffusionModel(final float[][] bMatrices)
	{
		this.bMatrices = bMatrices;
	}

	/**
	 * Gets the b-matrix of the diffusion weighting whose index is the last value of a point.
	 *
	 * @param point the model parameters followed by the weighting index.
	 * @return the b-matrix.
	 */
	float[] getBMatrix(final float[] point)
	{
		return this.bMatrices[(int) point[point.length - 1]];
	}

	/**
	 * Gets the inner product b:D of a b-matrix and a symmetric diffusion tensor, both given as their
	 * six unique elements {xx, xy, xz, yy, yz, zz}: the off-diagonal elements count twice.
	 */
	static double contract(final float[] b, final double xx, final double xy, final double xz,
						   final double yy, final double yz, final double zz)
	{
		return b[0] * xx + 2.0 * b[1] * xy + 2.0 * b[2] * xz + b[3] * yy + 2.0 * b[4] * yz + b[5] * zz;
	}

} // class DiffusionModel
