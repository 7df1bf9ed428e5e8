package com.velsavia.math;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.DoubleComplex;
import com.velsavia.platform.ExitStatus;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Methods for computing the cross-correlation function or auto-correlation function of data series.
 * </p>
 */
public class Correlation
{
	/**
	 * Amplitude applied to the test signals in runTest.
	 */
	private final static float scale = 100.0F;
	private static final String corrFile = "corr.txt";
	private static final String autocorrFile = "autocorr.txt";

	/**
	 * Computes the cross-correlation function of two data series.
	 * The data series are padded with zeroes at the end so that they are of the same length.
	 *
	 * @param x       the input data.
	 * @param y       another data series.
	 * @param maxLag  the maximum lag (intervals either side of zero lag) to compute
	 * @param normalise whether to normalise the output cross-correlation. If true, the value of the cross-correlation at zero lag is made equal to 1.0.
	 * @return the cross-correlation.
	 * @throws IllegalArgumentException if the maxLag is too large
	 */
	public static double[] crossCorrelation(double[] x, double[] y, final int maxLag, final boolean normalise)
		throws IllegalArgumentException
	{
		final int xLength = x.length, yLength = y.length;
		// Rejected only when maxLag exceeds half of both lengths. Example: lengths 10 and 50
		// accept maxLag 20, since the shorter series is zero-filled to 50 below.
		if (maxLag > xLength / 2 && maxLag > yLength / 2)
			throw new IllegalArgumentException("maxLag (" + maxLag + ") is too long for these time-series (" +
				"lengths=" + xLength + " and " + yLength + ")");

		// zero fill to make the same length
		if (x.length < y.length)
		{
			// Arrays.copyOf pads with zeros into a new array, so the caller's arrays are never
			// changed.
			final double[] zeroFilled = Arrays.copyOf(x, y.length);
			x = zeroFilled;
		}
		else if (y.length < x.length)
		{
			final double[] zeroFilled = Arrays.copyOf(y, x.length);
			y = zeroFilled;
		}

		// compute the Fourier transform of x
		FourierTransform xTF = new ForwardFft(x);
		xTF.transform(false);
		DoubleComplex[] xDFT = xTF.getComplexResult();

		// compute the Fourier transform of y
		FourierTransform yTF = new ForwardFft(y);
		yTF.transform(false);
		DoubleComplex[] yDFT = yTF.getComplexResult();

		// compute the product of x and the complex conjugate of y
		DoubleComplex[] corrComplex = new DoubleComplex[yDFT.length];
		// Real and imaginary parts of X times the conjugate of Y; its inverse transform is the
		// circular cross-correlation.
		for (int i = 0; i < xDFT.length; i++)
			corrComplex[i] = new DoubleComplex(xDFT[i].getReal()*yDFT[i].getReal() + xDFT[i].getImag()*yDFT[i].getImag(),
				xDFT[i].getImag()*yDFT[i].getReal() - xDFT[i].getReal()*yDFT[i].getImag());

		// compute the inverse FFT of corrComplex
		FourierTransform corrTF = new ComplexFourierTransform(corrComplex);
		corrTF.transform(false);
		DoubleComplex[] corr = corrTF.getComplexResult();

		// extract the correct part of the correlation function
		double[] result = new double[2*maxLag + 1];
		// Negative lags sit at the end of the circular result. Example: maxLag 2 and corr length 8
		// give {corr[6], corr[7], corr[0], corr[1], corr[2]}.
		result[maxLag] = corr[0].getReal();
		for (int i = 1; i <= maxLag; i++)
		{
			result[i + maxLag] = corr[i].getReal();
			result[maxLag - i] = corr[corr.length - i].getReal();
		}

		if (normalise)
		{ // normalise the cross-correlation
			// Normalises by the zero-lag value rather than the peak, so other lags can exceed 1 in
			// magnitude. A zero value at zero lag leaves the result unnormalised.
			final double max = result[maxLag];
			if (max != 0.0)
			{
				for (int i = 0; i < result.length; i++)
					result[i] /= max;
			}
		}

		return result;
	}

	/**
	 * Computes the auto-correlation function of an input signal.
	 * The input series is zero-filled out to the next power of two.
	 * The resultant auto-correlation function is divided by the number of points (xLength).
	 * Only lags from 0 to maxLag are returned.
	 * Optionally also normalises the first element of the return value to 1.0
	 *
	 * @param x      the input data.
	 * @param maxLag the maximum lag to compute. Must not be more than half the length of x.
	 * @param normalise if true, the autocorrelation is normalised with the first element set to 1.0.
	 * @return the resultant auto-correlation function.
	 * @throws IllegalArgumentException if the specified part of the auto-correlation function is too long
	 */
	public static float[] autoCorrelation(float[] x, final int maxLag, final boolean normalise)
		throws IllegalArgumentException
	{
		final int xLength = x.length;
		// maxLag is checked against the unpadded length, rounded down when halved.
		if (maxLag > xLength / 2)
			throw new IllegalArgumentException("maxLag (" + maxLag + ") is too long for this time-series " +
				"(length=" + xLength + ")");

		// Entries from xLength up to the power-of-two length stay zero.
		double[] xDouble = new double[FourierTransform.nextPowerOfTwo(xLength)];
		for (int i = 0; i < xLength; i++)
			xDouble[i] = x[i];

		// compute the Fourier transform of x
		FourierTransform xTF = new ForwardFft(xDouble);
		xTF.transform(false);
		DoubleComplex[] xDFT = xTF.getComplexResult();

		// compute the modulus squared of the Fourier transform
		for (int i = 0; i < xDouble.length; i++)
			xDouble[i] = xDFT[i].getReal()*xDFT[i].getReal() + xDFT[i].getImag()*xDFT[i].getImag();

		// compute the inverse FFT of the power spectrum
		FourierTransform corrTF = new ComplexFourierTransform(xDouble);
		corrTF.transform(false);
		DoubleComplex[] autoCorrComplex = corrTF.getComplexResult();

		// Only non-negative lags are returned; the auto-correlation of real data is symmetric
		// about zero lag.
		float[] autoCorr = new float[maxLag + 1];
		for (int i = 0; i <= maxLag; i++)
		{
			autoCorr[i] = (float) autoCorrComplex[i].getReal();
		}
		// Divides by the original length, not the padded one.
		for (int i = 0; i <= maxLag; i++)
			autoCorr[i] /= (float) xLength;

		if (normalise)
		{
			final float max = autoCorr[0];
			// An all-zero input gives zero at lag 0, and the result is then returned unnormalised.
			if (max != 0.0F)
			{
				for (int i = 0; i <= maxLag; i++)
					autoCorr[i] /= max;
			}
		}

		return autoCorr;
	}

	/**
	 * run the unit tests.
	 *
	 * @param args command line parameters (ignored).
	 */
	public static void runTest(String[] args)
	{
		System.out.println("Testing " + com.velsavia.math.Correlation.class);
		final int N = 128;
		float[] buffer = new float[N];
		double xArray[] = new double[N];
		double yArray[] = new double[N];
		int NLen = N;
		PrintStream stream = null;

		try
		{
			// y is the same Gaussian as x centred shift points earlier (N/2 - shift = 61 against
			// 64), so the test expects the cross-correlation peak at lag +shift, which is index
			// maxLag + shift = 23.
			final int shift = 3;

			stream = new PrintStream(corrFile);

			// set up the expression parser.
			ExpressionParser parser = new ExpressionParser();
			List vars = new LinkedList<>();
			NamedVariable tVar = new NamedVariable("t", 1.0);
			vars.add(tVar);
			parser.setVariables(vars);

			// set up the expressions
			Expression xExpression = parser.parse("exp(-((t-" + (N / 2) + ")*(t-" + (N / 2) + "))" +
				"/100)");
			Expression yExpression = parser.parse("exp(-((t-" + (N / 2) + "+" + shift + ")*(t-" + (N / 2) + "+" + shift + "))" +
				"/100)");

			// create x and y arrays
			for (int i = 0; i < NLen; i++)
			{
				tVar.setValue(i);
				xArray[i] = scale * xExpression.evaluate();
				yArray[i] = scale * yExpression.evaluate();
			}
			// write out x and y to the output file
			for (int i = 0; i < xArray.length; i++)
				stream.println(xArray[i]);
			// A line holding '&' separates data sets in the xmgrace file format.
			stream.println("&");
			for (int i = 0; i < yArray.length; i++)
				stream.println(yArray[i]);
			stream.println("&");

			final int maxLag = 20;
			double[] corr = com.velsavia.math.Correlation.crossCorrelation(xArray, yArray, maxLag, true);

			double max = -Double.MAX_VALUE;
			// The strict comparison keeps the first index when equal maxima occur.
			int maxi = -1;
			for (int i = 0; i < corr.length; i++)
			{
				if (corr[i] > max)
				{
					max = corr[i];
					maxi = i;
				}
				stream.println(corr[i]);
			}
			stream.println("&");
			// Closed here because stream is reassigned below; the finally block only closes the
			// last stream opened.
			stream.close();

			System.out.println("Peak in cross-correlation occurs at " + (maxi - maxLag));
			if (maxi != maxLag + shift)
			{
				System.out.println("Peak in cross-correlation occurs at " + maxi + " not " + (maxLag + shift) + " as expected!");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

			stream = new PrintStream(autocorrFile);


			// create arrays
			int i;
			// sin(4 pi i / N) has two periods over N points, a period of 64, so lags up to N/2
			// cover one full period.
			for (i = 0; i < NLen; i++)
				buffer[i] = scale * (float) Math.sin(4 * Math.PI * (double) i / (double) (NLen));

			float[] corr2 = com.velsavia.math.Correlation.autoCorrelation(buffer, N / 2, true);
			for (i = 0; i < corr2.length; i++)
				stream.println(corr2[i]);
			stream.println("&");

			// create random Gaussian buffer
			try
			{
				ExpressionParser randomParser = new ExpressionParser();
				Expression gaussExp = randomParser.parse("gauss(0, 1.0)");

				// These random-data results are only written out; nothing checks them.
				for (i = 0; i < NLen; i++)
					buffer[i] = (float) gaussExp.evaluate();
			}
			catch (ExpressionException e)
			{
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			corr2 = com.velsavia.math.Correlation.autoCorrelation(buffer, N / 2, true);
			for (i = 0; i < corr2.length; i++)
				stream.println(corr2[i]);
			stream.println("&");


		}
		catch (ExpressionException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		finally
		{
			if (stream != null)
				stream.close();
		}

		System.out.println(com.velsavia.math.Correlation.class + ": passed." +
			" Type 'xmgrace " + corrFile + "' and 'xmgrace " + autocorrFile + "' to view results.");
	}


}
