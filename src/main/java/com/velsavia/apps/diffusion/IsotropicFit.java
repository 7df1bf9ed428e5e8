package com.velsavia.apps.diffusion;

import java.awt.Color;

/**
 * An isotropic (mono-exponential) fit at one voxel: ln S = ln S0 + x * D, where x is the term of
 * each diffusion weighting (minus its summed b-matrix) and D the diffusivity. The tensor is D times
 * the identity, so it has no anisotropy.
 */
final class IsotropicFit extends DiffusionMetrics
{
	/**
	 * The fitted diffusivity.
	 */
	private final float diffusivity;

	/**
	 * Fits the isotropic model by a weighted straight-line fit of the log of the signals: each
	 * positive signal is weighted by its square, and non-positive signals are left out.
	 *
	 * @param terms   the term of each diffusion weighting.
	 * @param signals the signals, one for each weighting.
	 */
	IsotropicFit(final float[] terms, final float[] signals)
	{
		double sw = 0.0, swx = 0.0, swy = 0.0, swxx = 0.0, swxy = 0.0;
		for (int i = 0; i < terms.length && i < signals.length; i++)
		{
			if (signals[i] > 0.0f)
			{
				final double w = (double) signals[i] * signals[i];
				final double y = Math.log(signals[i]);
				sw += w;
				swx += w * terms[i];
				swy += w * y;
				swxx += w * terms[i] * terms[i];
				swxy += w * terms[i] * y;
			}
		}
		final double denom = sw * swxx - swx * swx;
		if (sw > 0.0 && denom != 0.0)
		{
			final double slope = (sw * swxy - swx * swy) / denom;
			final double intercept = (swy - slope * swx) / sw;
			this.diffusivity = (float) slope;
			this.amplitude = (float) Math.exp(intercept);
			double ssq = 0.0;
			int n = 0;
			for (int i = 0; i < terms.length && i < signals.length; i++)
			{
				final double diff = signals[i] - this.amplitude * Math.exp(slope * terms[i]);
				ssq += diff * diff;
				n++;
			}
			this.residual = (float) Math.sqrt(ssq / n);
		}
		else
		{
			// too few usable signals to fit
			this.diffusivity = 0.0f;
			this.amplitude = 0.0f;
			this.residual = 0.0f;
		}
	}

	@Override
	float getFractionalAnisotropy()
	{
		return 0.0f;
	}

	@Override
	float getRelativeDeviation()
	{
		return 0.0f;
	}

	@Override
	float getTrace()
	{
		return 3.0f * this.diffusivity;
	}

	@Override
	float getLargestEigenvalue()
	{
		return this.diffusivity;
	}

	@Override
	float getMeanMinorEigenvalue()
	{
		return this.diffusivity;
	}

	/**
	 * An isotropic tensor has no principal direction, so its colour is black.
	 */
	@Override
	Color getEigenvectorColor(float fractionalAnisotropy)
	{
		return Color.black;
	}

	@Override
	float getXX()
	{
		return this.diffusivity;
	}

	@Override
	float getXY()
	{
		return 0.0f;
	}

	@Override
	float getXZ()
	{
		return 0.0f;
	}

	@Override
	float getYY()
	{
		return this.diffusivity;
	}

	@Override
	float getYZ()
	{
		return 0.0f;
	}

	@Override
	float getZZ()
	{
		return this.diffusivity;
	}

	@Override
	boolean isZero()
	{
		return this.diffusivity == 0.0f;
	}

} // class IsotropicFit
