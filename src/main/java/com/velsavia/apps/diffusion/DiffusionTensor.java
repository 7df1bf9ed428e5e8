package com.velsavia.apps.diffusion;

import com.velsavia.math.MultiVariateMarquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;

import java.awt.Color;

/**
 * A class for calculating the diffusion distribution at a single voxel.
 */
class DiffusionTensor extends DiffusionMetrics
{
	/**
	 * The starting value for the large fit parameter.
	 */
	private static final float LARGE_STEP = 0.001f;

	/**
	 * The starting value for the small fit parameter.
	 */
	private static final float SMALL_STEP = 0.0001f;

	/**
	 * The starting value for a very small fit parameter.
	 */
	private static final float TINY_STEP = 0.0001f;

	/**
	 * diffusivityX, diffusivityY and diffusivityZ are the fitted components of the
	 * large-diffusivity direction. Their length is magnitude.
	 */
	private float diffusivityX;

	private float diffusivityY;

	private float diffusivityZ;

	/**
	 * The fitted parameter 4, shared by both minor axes of the axi-symmetric model.
	 */
	private float secondEigenvalue;

	private double magnitude;

	private float tensorXX;

	private float tensorXY;

	private float tensorXZ;

	private float tensorYY;

	private float tensorYZ;

	private float tensorZZ;


	/**
	 * Constructs a diffusion model that describes an axi-symmetric distribution of diffusivity at a single voxel.
	 * <br>
	 * In order to avoid being trapped by local minima during the fitting procedure, we run the fitting algorithm
	 * assuming that the large diffusivity component lies on each different axis, in turn. The best fit to these
	 * 3 instances is preserved.
	 *
	 * @param accelerations diffusion weighting accelerations.
	 * @param signals       diffusion signals.
	 * @param shape         object that encapsulates the shape of the fit.
	 * @throws CancelledException if the fit is cancelled.
	 */
	DiffusionTensor(final float[][] accelerations, final float[] signals, final AxiSymmetricModel shape) throws CancelledException
	{
		// An all-zero signal skips fitting entirely, and every fitted value then falls to zero
		// below.
		boolean allZeroSignals = true;
		for (int i = 0; i < signals.length; i++)
			if (signals[i] != 0.0f)
			{
				allZeroSignals = false;
				break;
			}

		// Stays Float.MAX_VALUE only if no fit succeeded, which is tested further down.
		float rms = Float.MAX_VALUE; // good rms will be smaller than this
		if (!allZeroSignals)
		{
			// do the fitting three times, assuming a large diffusion coefficient in each axial direction in turn.

			// initialise all parameters
			float[] parametersA = new float[shape.getNVars() - 1]; // array of parameters to guess

			// b0 signal
			parametersA[0] = signals[0];

			// Dbig
			parametersA[4] = 0.0009f;

			// precision 
			// parameters must change by at least this amount
			float[] precisionsA = new float[parametersA.length];
			// The b0 precision scales with the signal. For example, b0 = 2000 gives a precision of
			// 0.002.
			precisionsA[0] = signals[0] / 1000000.0f; // b0 param less than 1 ppm precision at b0 value
			for (int p = 1; p < precisionsA.length; p++)
				precisionsA[p] = 1.0E-6f;

			// one fit per axis
			for (int test = 0; test < 3; test++)
			{
				// Dx, Dy, Dz
				switch (test)
				{
					// Only the three axis components are reset for each start. The fit writes its
					// results back into parametersA, so tests 1 and 2 begin from the previous
					// fit's b0 and parameter 4.
					case 0:
						parametersA[1] = LARGE_STEP;
						parametersA[2] = SMALL_STEP;
						parametersA[3] = TINY_STEP;
						break;
					case 1:
						parametersA[1] = SMALL_STEP;
						parametersA[2] = LARGE_STEP;
						parametersA[3] = TINY_STEP;
						break;
					case 2:
						parametersA[1] = SMALL_STEP;
						parametersA[2] = TINY_STEP;
						parametersA[3] = LARGE_STEP;
						break;
					default:
						throw new InternalError("invalid switch in case");
				}

				// now do the fit 
				MultiVariateMarquardt marquardtA = new MultiVariateMarquardt(accelerations, signals, (float[]) null,
					shape, parametersA, precisionsA);

				float RMS = 0.0f;
				try
				{
					marquardtA.fit(10000);
					try
					{
						// Fits that throw NotConvergedException or NotFittedException are skipped.
						// Of the rest, the one with the smallest square root of getRms wins.
						RMS = (float) Math.sqrt(marquardtA.getRms());
						if (RMS < rms)
						{
							// this is the best fit so far
							rms = RMS;
							this.amplitude = parametersA[0];
							diffusivityX = parametersA[1];
							diffusivityY = parametersA[2];
							diffusivityZ = parametersA[3];
							secondEigenvalue = parametersA[4];
							this.residual = rms;
						}
					}
					catch (NotFittedException ee)
					{
						// ignore this fit
					}

				}
				catch (NotConvergedException ignored)
				{
				}
			} // for each test
		}
		// With no usable fit, everything is zeroed, so isZero() returns true and the anisotropy
		// metrics return 0.
		if (rms == Float.MAX_VALUE) // didn't get any good fits at all
		{
			this.amplitude = 0.0f;
			this.diffusivityX = 0.0f;
			this.diffusivityY = 0.0f;
			this.diffusivityZ = 0.0f;
			this.secondEigenvalue = 0.0f;
			this.residual = 0.0f;
		}

		// now work out cartesian diffusion tensor elements
		magnitude = Math.sqrt(this.diffusivityX * this.diffusivityX +
			this.diffusivityY * this.diffusivityY +
			this.diffusivityZ * this.diffusivityZ);

		// An all-zero result also lands in this branch and yields a zero tensor, which avoids
		// dividing by a zero magnitude in the general case.
		if ((this.diffusivityY == 0.0f) && (this.diffusivityZ == 0.0f))
		{
			// easy - long axis is parallel to x
			this.tensorXX = (float) magnitude;
			this.tensorYY = this.secondEigenvalue;
			this.tensorZZ = this.secondEigenvalue;
			this.tensorYZ = 0.0f;
			this.tensorXZ = 0.0f;
			this.tensorXY = 0.0f;
		}
		else if ((this.diffusivityX == 0.0f) && (this.diffusivityZ == 0.0f))
		{
			// easy - long axis is parallel to y
			this.tensorYY = (float) magnitude;
			this.tensorXX = this.secondEigenvalue;
			this.tensorZZ = this.secondEigenvalue;
			this.tensorYZ = 0.0f;
			this.tensorXZ = 0.0f;
			this.tensorXY = 0.0f;
		}
		else if ((this.diffusivityX == 0.0f) && (this.diffusivityY == 0.0f))
		{
			// easy - long axis is parallel to z
			this.tensorZZ = (float) magnitude;
			this.tensorXX = this.secondEigenvalue;
			this.tensorYY = this.secondEigenvalue;
			this.tensorYZ = 0.0f;
			this.tensorXZ = 0.0f;
			this.tensorXY = 0.0f;
		}
		else
		{
			// unit vector obtained from large eigenvalue eigenvector
			double ux = (double) this.diffusivityX / magnitude;
			double uy = (double) this.diffusivityY / magnitude;
			double uz = (double) this.diffusivityZ / magnitude;
			double uxux = ux * ux;
			double uyuy = uy * uy;
			double uzuz = uz * uz;
			// The diagonal is second * (1 - u_i^2) + magnitude * u_i^2. With u = (1,0,0) this
			// gives XX = magnitude and YY = ZZ = secondEigenvalue, matching the x-axis branch.
			this.tensorXX = (float) (this.secondEigenvalue * (uyuy + uzuz) + magnitude * uxux);
			this.tensorYY = (float) (this.secondEigenvalue * (uzuz + uxux) + magnitude * uyuy);
			this.tensorZZ = (float) (this.secondEigenvalue * (uyuy + uxux) + magnitude * uzuz);
			this.tensorXY = (float) (-this.secondEigenvalue * 2.0f * ux * uy + magnitude * 2
				* ux * uy);
			this.tensorXZ = (float) (magnitude * 2 * ux * uz -
				2 *
					ux * uz * this.secondEigenvalue);
			this.tensorYZ = (float) (-2 * uy * (uz * this.secondEigenvalue - uz * magnitude));
		} // if ... else ...
	} // constructor


	/**
	 * Returns the fractional anisotropy of the axially symmetric tensor.
	 *
	 * @return the fractional anisotropy.
	 */
	@Override
	float getFractionalAnisotropy()
	{
		// Guards 0/0. For example, magnitude 0.003 and second 0.001 give sqrt(4e-6 / 1.1e-5),
		// which is about 0.603.
		if ((this.magnitude == 0.0) && (this.secondEigenvalue == 0.0f))
			return 0.0f;
		else
			return (float) Math.sqrt((this.magnitude - this.secondEigenvalue) *
				(this.magnitude - this.secondEigenvalue) /
				(this.magnitude * this.magnitude +
					2.0f * this.secondEigenvalue * this.secondEigenvalue));
	} // getFractionalAnisotropy() method()


	/**
	 * Returns the "coefficient of variation" (the relative deviation of the eigenvalues).
	 *
	 * @return the coefficient of variation.
	 */
	@Override
	float getRelativeDeviation()
	{
		if ((this.magnitude == 0.0) && (this.secondEigenvalue == 0.0f))
			return 0.0f;

		// Mean of the eigenvalues magnitude, second and second. It can be zero if the fitted
		// second eigenvalue is negative, hence the check below.
		double meanV = (this.magnitude +
			this.secondEigenvalue +
			this.secondEigenvalue) / 3.0;
		if (meanV != 0.0)
		{
			return (float) (Math.sqrt((this.magnitude - meanV) * (this.magnitude - meanV) +
				(this.secondEigenvalue - meanV) * (this.secondEigenvalue - meanV) +
				(this.secondEigenvalue - meanV) * (this.secondEigenvalue - meanV)) / meanV);
		}
		else
			return 0.0f;

	} // getRelativeDeviation() method


	/**
	 * Returns the trace of this diffusion tensor.
	 *
	 * @return the trace of the tensor.
	 */
	@Override
	float getTrace()
	{
		// For example, magnitude 0.003 and second 0.001 give a trace of 0.005.
		return (float) (this.magnitude +
			this.secondEigenvalue +
			this.secondEigenvalue);
	} // getTrace() method


	/**
	 * Returns the maximum eigenvalue of this diffusion tensor.
	 *
	 * @return the maximum eigenvalue.
	 */
	@Override
	float getLargestEigenvalue()
	{
		if (this.magnitude > this.secondEigenvalue)
			return (float) this.magnitude;
		else
			return this.secondEigenvalue;
	} // getLargestEigenvalue() method


	/**
	 * Returns the minimum eigenvalue of this diffusion tensor.
	 *
	 * @return the minimum eigenvalue.
	 */
	@Override
	float getMeanMinorEigenvalue()
	{
		// When magnitude is not above secondEigenvalue, this returns the mean of the two rather
		// than either value.
		if (this.magnitude > this.secondEigenvalue)
			return this.secondEigenvalue;
		else
			return (float) (this.magnitude +
				this.secondEigenvalue) / 2.0f;
	} // getMeanMinorEigenvalue() method


	/**
	 * Returns the colour to be used for display.
	 *
	 * @param fa fractional anisotropy, or any similar appropriate quantity between 0 and 1.
	 * @return a colour that represents the diffusion tensor.
	 */
	@Override
	Color getEigenvectorColor(float fa)
	{
		// NaN fails both comparisons, so an out-of-range or NaN fa gives black.
		if (!((fa >= 0.0f) && (fa <= 1.0f)))
			return Color.black;
		else
		{
			// Each channel is the absolute direction cosine times fa. For example, a direction of
			// (0.6, 0, 0.8) with fa 0.5 gives (0.3, 0, 0.4).
			float red = (float) Math.abs(this.diffusivityX * fa / this.magnitude);
			float green = (float) Math.abs(this.diffusivityY * fa / this.magnitude);
			float blue = (float) Math.abs(this.diffusivityZ * fa / this.magnitude);
			return new Color(red, green, blue);
		}

	} // getEigenvectorColor method


	/**
	 * Returns the Cartesian tensor element XX.
	 *
	 * @return tensorXX
	 */
	@Override
	float getXX()
	{
		return this.tensorXX;
	}


	/**
	 * Returns the Cartesian tensor element XY.
	 *
	 * @return tensorXY
	 */
	@Override
	float getXY()
	{
		return this.tensorXY;
	}


	/**
	 * Returns the Cartesian tensor element XZ.
	 *
	 * @return tensorXZ
	 */
	@Override
	float getXZ()
	{
		return this.tensorXZ;
	}


	/**
	 * Returns the Cartesian tensor element YY.
	 *
	 * @return tensorYY
	 */
	@Override
	float getYY()
	{
		return this.tensorYY;
	}


	/**
	 * Returns the Cartesian tensor element YZ.
	 *
	 * @return tensorYZ
	 */
	@Override
	float getYZ()
	{
		return this.tensorYZ;
	}


	/**
	 * Returns the Cartesian tensor element ZZ.
	 *
	 * @return tensorZZ
	 */
	@Override
	float getZZ()
	{
		return this.tensorZZ;
	}


	/**
	 * Returns true if all the fitted diffusivities are zero.
	 *
	 * @return true or false, as above.
	 */
	@Override
	boolean isZero()
	{
		if (this.diffusivityX == 0.0f
			&& this.diffusivityY == 0.0f
			&& this.diffusivityZ == 0.0f
			&& this.secondEigenvalue == 0.0f)
			return true;
		else
			return false;
	}

} // DiffusionTensor class
