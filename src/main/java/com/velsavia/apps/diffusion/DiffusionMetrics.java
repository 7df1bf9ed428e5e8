package com.velsavia.apps.diffusion;

import java.awt.Color;

/**
 * The diffusion measures at one voxel, found by fitting a diffusion model to the
 * diffusion-weighted signals: the fitted unweighted signal, the residual of the fit, and the
 * measures of the diffusion tensor.
 */
abstract class DiffusionMetrics
{
	/**
	 * The fitted signal without diffusion weighting.
	 */
	float amplitude;

	/**
	 * The root-mean-square residual of the fit.
	 */
	float residual;

	/**
	 * Gets the fitted signal without diffusion weighting.
	 */
	float getAmplitude()
	{
		return this.amplitude;
	}

	/**
	 * Gets the root-mean-square residual of the fit.
	 */
	float getResidual()
	{
		return this.residual;
	}

	/**
	 * Gets the fractional anisotropy.
	 */
	abstract float getFractionalAnisotropy();

	/**
	 * Gets the relative anisotropy (the relative deviation of the eigenvalues).
	 */
	abstract float getRelativeDeviation();

	/**
	 * Gets the trace of the diffusion tensor.
	 */
	abstract float getTrace();

	/**
	 * Gets the largest eigenvalue: the axial diffusivity.
	 */
	abstract float getLargestEigenvalue();

	/**
	 * Gets the mean of the two smaller eigenvalues: the radial diffusivity.
	 */
	abstract float getMeanMinorEigenvalue();

	/**
	 * Gets the colour that shows the direction of the principal eigenvector.
	 *
	 * @param fractionalAnisotropy the brightness of the colour, between 0 and 1.
	 * @return the direction colour.
	 */
	abstract Color getEigenvectorColor(float fractionalAnisotropy);

	/** Gets the xx element of the diffusion tensor. */
	abstract float getXX();

	/** Gets the xy element of the diffusion tensor. */
	abstract float getXY();

	/** Gets the xz element of the diffusion tensor. */
	abstract float getXZ();

	/** Gets the yy element of the diffusion tensor. */
	abstract float getYY();

	/** Gets the yz element of the diffusion tensor. */
	abstract float getYZ();

	/** Gets the zz element of the diffusion tensor. */
	abstract float getZZ();

	/**
	 * Checks whether the diffusion tensor is zero (no fit).
	 */
	abstract boolean isZero();

} // class DiffusionMetrics
