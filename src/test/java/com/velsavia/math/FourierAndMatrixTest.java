/*
 * Checks numerical routines against results known in advance: an FFT round trip, the 3-D transform
 * program run in its own JVM on a NIfTI file, and 2-D deconvolution with a unit kernel. It also
 * checks normalised autocorrelation, a quadratic least-squares fit and an in-place 2 x 2 solve.
 * Each test builds its own inputs, so they share no state.
 */
package com.velsavia.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		// The backward transform runs on the 16-point padded spectrum; resize then trims back to
		// 12 with the same symmetric mode, so index i lines up with signal[i].
		final FourierTransform backward = new ComplexFourierTransform(forward.getComplexResult());
		backward.transform(false);
		backward.resize(signal.length, ZeroFillMode.SYMMETRICALLY);
		final DoubleComplex[] result = backward.getComplexResult();
		for (int i = 0; i < signal.length; i++)
		{
			assertEquals(signal[i], result[i].getReal(), 1e-9);
			// A real input must come back with no imaginary part, to rounding.
			assertEquals(0.0, result[i].getImag(), 1e-9);
		}
	}

	@Test
	void theThreeDimensionalSelfTestRunsOnAnImageWhoseSizesAreNotPowersOfTwo(@TempDir Path dir) throws Exception
	{
		// 6 x 5 x 3 is padded to 8 x 8 x 4; the backward transform must take the padded sizes
		final float[] pixels = new float[6 * 5 * 3];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (i * 7) % 11 + 1;
		final NIFTIImage image = new NIFTIImage(dir.resolve("in.nii").toString(), ANZPixFormat.FLOAT, (short)6, (short)5, (short)3, (short)1);
		image.setPixelSpacing(new Float[] {1.0f, 1.0f, 1.0f});
		image.putPix(pixels);
		image.close();

		final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Headless, with the test's class path, and with both user.home and the working directory
		// set to the temporary directory, where in.nii is read and INVERSEFT3D.nii is expected.
		final Process process = new ProcessBuilder(List.of(java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp",
														   System.getProperty("java.class.path"), FourierTransform3.class.getName(), "in.nii"))
			.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("output.txt").toFile()).start();
		// waitFor returns false on timeout and fails here, before exitValue could throw for a
		// process still running.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());

		try (ReadableImage inverse = ImageUtils.getReadableImage(dir.resolve("INVERSEFT3D.nii").toString()))
		{
			assertEquals(List.of(6, 5, 3), List.of(inverse.getNCols(), inverse.getNRows(), inverse.getNSlices()));
			// the transforms' sign pattern aside, the same values come back
			final float[] back = inverse.getPresentationPixelDataType().getPixelsAsFloat(inverse.getPix());
			for (int i = 0; i < back.length; i++)
				back[i] = Math.abs(back[i]);
			// Sorting both sides compares the sets of values, so a changed sign or voxel order
			// still passes.
			Arrays.sort(back);
			Arrays.sort(pixels);
			assertArrayEquals(pixels, back, 1e-4f);
		}
	}

	@Test
	void deconvolvingWithACentredUnitKernelGivesBackTheImage() throws Exception
	{
		// only the regularisation (a thousandth of the kernel's squared modulus) is left: 1 / 1.001;
		// the 6 columns are zero-filled to 8 with one column before them, which moves the centring sign pattern
		final float[] image = new float[6 * 8];
		for (int i = 0; i < image.length; i++)
			image[i] = (i * 7) % 11 + 1;
		final float[] kernel = new float[3 * 3];
		// Index 4 is the centre of the 3 x 3 kernel, which makes it a unit impulse.
		kernel[4] = 1.0f;
		final float[] expected = new float[image.length];
		// Worked: a pixel of 8 is expected back as 8 / 1.001, about 7.992.
		for (int i = 0; i < image.length; i++)
			expected[i] = image[i] / 1.001f;
		assertArrayEquals(expected, FloatDeconvolver2D.deconvolve(image, 6, 8, kernel, 3, 3), 1e-4f);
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
			// The points lie exactly on the quadratic, with unit sigmas, so the degree-2 fit must
			// return its coefficients lowest power first; at x = 2, 1 - 4 + 2 = -1.
			y[i] = 1.0 - 2.0 * x[i] + 0.5 * x[i] * x[i];
			sigma[i] = 1.0;
		}
		assertArrayEquals(new double[] {1.0, -2.0, 0.5}, new PolynomialFit(2, x, y, sigma).getCoefficients(), 1e-9);

		final float[][] a = {{4, 1}, {2, 3}};
		final float[] b = {1, 2};
		// Worked: det = 4*3 - 1*2 = 10, so x = (3*1 - 1*2)/10 = 0.1 and y = (4*2 - 2*1)/10 = 0.6,
		// written into b; the inverse's first row is (3, -1)/10.
		MatrixUtils.solve(a, b);
		assertArrayEquals(new float[] {0.1f, 0.6f}, b, 1e-6f);
		assertArrayEquals(new float[] {0.3f, -0.1f}, a[0], 1e-6f); // a is replaced by its inverse
	}
}
