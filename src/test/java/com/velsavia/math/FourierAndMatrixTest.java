package com.velsavia.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.DoubleComplex;

import org.junit.jupiter.api.Test;

class FourierAndMatrixTest
{
	@Test
	void forwardThenBackwardTransformGivesBackTheSignal()
	{
		// 12 samples are zero-filled symmetrically to 16, as the programs' transforms do
		final double[] signal = new double[12];
		for (int i = 0; i < signal.length; i++)
			signal[i] = Math.sin(0.7 * i) + (i % 3);
		final FourierTransform forward = new ForwardFft(signal, ZeroFillMode.SYMMETRICALLY);
		forward.transform(false);
		final FourierTransform backward = new ComplexFourierTransform(forward.getComplexResult());
		backward.transform(false);
		backward.resize(signal.length, ZeroFillMode.SYMMETRICALLY);
		final DoubleComplex[] result = backward.getComplexResult();
		for (int i = 0; i < signal.length; i++)
		{
			assertEquals(signal[i], result[i].getReal(), 1e-9);
			assertEquals(0.0, result[i].getImag(), 1e-9);
		}
	}

	@Test
	void autoCorrelationMatchesTheDirectSum()
	{
		// 6 samples zero-filled to 8: sums of x[i]*x[i+lag] are 91, 70 and 50
		final float[] autoCorr = Correlation.autoCorrelation(new float[] {1, 2, 3, 4, 5, 6}, 2, true);
		assertArrayEquals(new float[] {1f, 70f / 91f, 50f / 91f}, autoCorr, 1e-5f);
	}

	@Test
	void polynomialFitAndLinearSolveRecoverExactSolutions()
			throws NotFittedException, com.velsavia.util.InvalidArgumentException
	{
		final double[] x = {0, 1, 2, 3, 4, 5};
		final double[] y = new double[x.length];
		final double[] sigma = new double[x.length];
		for (int i = 0; i < x.length; i++)
		{
			y[i] = 1.0 - 2.0 * x[i] + 0.5 * x[i] * x[i];
			sigma[i] = 1.0;
		}
		assertArrayEquals(new double[] {1.0, -2.0, 0.5}, new PolynomialFit(2, x, y, sigma).getCoefficients(), 1e-9);

		final float[][] a = {{4, 1}, {2, 3}};
		final float[] b = {1, 2};
		MatrixUtils.solve(a, b);
		assertArrayEquals(new float[] {0.1f, 0.6f}, b, 1e-6f);
		assertArrayEquals(new float[] {0.3f, -0.1f}, a[0], 1e-6f); // a is replaced by its inverse
	}
}
