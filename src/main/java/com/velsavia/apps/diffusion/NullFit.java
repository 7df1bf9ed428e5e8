package com.velsavia.apps.diffusion;

import java.awt.Color;

/**
 * The diffusion measures of a voxel that is not fitted (all its signals are zero): every measure is
 * zero.
 */
final class NullFit extends DiffusionMetrics
{
	/**
	 * The single instance: it holds no state of its own.
	 */
	static final NullFit INSTANCE = new NullFit();

	private NullFit()
	{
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
		return 0.0f;
	}

	@Override
	float getLargestEigenvalue()
	{
		return 0.0f;
	}

	@Override
	float getMeanMinorEigenvalue()
	{
		return 0.0f;
	}

	@Override
	Color getEigenvectorColor(float fractionalAnisotropy)
	{
		return Color.black;
	}

	@Override
	float getXX()
	{
		return 0.0f;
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
		return 0.0f;
	}

	@Override
	float getYZ()
	{
		return 0.0f;
	}

	@Override
	float getZZ()
	{
		return 0.0f;
	}

	@Override
	boolean isZero()
	{
		return true;
	}

} // class NullFit
