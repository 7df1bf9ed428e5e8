package com.velsavia.math;

import com.velsavia.image.DoubleComplex;
import com.velsavia.platform.ExitStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Abstract base class for one-dimensional fast Fourier transforms, with optional zero filling of the input
 * to a power-of-two length and optional windowing.
 */
public abstract class FourierTransform
{

	/** Default zero-filling mode. */
	static final ZeroFillMode DEFAULT_ZERO_FILL_MODE = ZeroFillMode.SYMMETRICALLY;

	/** Length of original function. */
	private final int length;

	/** Length of transform input; may be longer than the original function. */
	private final int paddedLength;

	/** The data on which to perform the FFT. */
	private final double[] data;

	/** Direction of the FFT. */
	private final FFTDirection direction;

	/** Windowed input to the FFT. */
	private double[] spectrum = null;

	/** The window to apply to the data. */
	private FFTWindow window = FFTWindow.NONE;

	/** Magnitudes produced by the window. */
	private double[] magnitudes = null;

	/** Result of the FFT. */
	private double[] result = null;

	/**
	 * Initialize this FourierTransform from double-precision data.
	 * <p>
	 * The length of the data input must be a power of two for a backward FFT.
	 * For a forward FFT, the input may have any length. If the input length is not a power of two, then the
	 * <code>zeroFillMode</code> must be specified as a non-null value.
	 *
	 * @param data input data for the FFT.
	 * @param zeroFillMode null for no input zero filling; note that data must then be power-of-two.
	 * @param direction the direction of the FFT.
	 */
	protected FourierTransform(final double[] data,
							 final ZeroFillMode zeroFillMode,
							 final FFTDirection direction)
	{
		this.direction = direction;
		this.length = data.length;      // save original length
		// nextPowerOfTwo throws IllegalArgumentException for an empty array and for lengths above
		// 2^29. A length of 48 pads to 64.
		this.paddedLength = nextPowerOfTwo(this.length);

		// Storage is interleaved: element 2i holds the real part and 2i+1 the imaginary part of
		// point i. Entries that are never written stay zero and form the padding.
		this.data = new double[2 * this.paddedLength];   // have to allocate a new array of the correct size

		int offset = 0;
		if (this.length != this.paddedLength && direction == FFTDirection.BACKWARD)
			throw new IllegalArgumentException("data length must be a power of 2");

		if (this.length != this.paddedLength && zeroFillMode == null)
			throw new IllegalArgumentException("zero-filling mode must be specified");

		// With 48 points padded to 64, AT_START gives offset 16 (zeros first), SYMMETRICALLY 8 and
		// AT_END 0. If the length is already a power of two, the offset is 0 for every mode, and a
		// null mode is accepted.
		if (zeroFillMode != null)
		{
			switch (zeroFillMode)
			{
				case AT_START:
					offset = this.paddedLength - this.length;
					break;
				case SYMMETRICALLY:
					offset = (this.paddedLength - this.length) / 2;
					break;
				case AT_END:
					offset = 0;
					break;
				default:
					throw new InternalError("unimplemented zero-filling mode: " + zeroFillMode);
			}
		}
		for (int i = 0; i < this.length; i++)
		{
			// Only real parts are written; imaginary parts stay zero.
			this.data[2 * (i + offset)] = data[i];
		}

		this.result = new double[2 * this.paddedLength];  // result array must be same size as padded length
	} // FourierTransform() constructor


	/**
	 * Initialize this FourierTransform from complex data.
	 * <p>
	 * The length of the data input must be a power of two for a backward FFT.
	 * For a forward FFT, the input may have any length. If the input length is not a power of two, then a
	 * zero-fill mode must be specified.
	 *
	 * @param complexData input data for the FFT.
	 * @param zeroFillMode if the input length is not a power of two, the method of zero filling to use.
	 * @param direction the direction of the FFT.
	 */
	protected FourierTransform(final DoubleComplex[] complexData,
							 final ZeroFillMode zeroFillMode,
							 final FFTDirection direction)
	{
		this.direction = direction;
		this.length = complexData.length;   // save original length
		this.paddedLength = nextPowerOfTwo(this.length);

		this.data = new double[2 * this.paddedLength];   // have to allocate a new array of the correct size

		int offset = 0;
		if (this.length != this.paddedLength && direction == FFTDirection.BACKWARD)
			throw new IllegalArgumentException("data length must be a power of 2 for backward FT");

		if (this.length != this.paddedLength && zeroFillMode == null)
			throw new IllegalArgumentException("zero-fill mode must be specified");

		if (zeroFillMode != null)
		{
			switch (zeroFillMode)
			{
				case AT_START:
					offset = this.paddedLength - this.length;
					break;
				case SYMMETRICALLY:
					offset = (this.paddedLength - this.length) / 2;
					break;
				case AT_END:
					offset = 0;
					break;
				default:
					throw new InternalError("unimplemented zero-filling mode: " + zeroFillMode);
			}
		}

		// The padding rules match the real-valued constructor; here both parts of each point are
		// copied.
		for (int i = 0; i < this.length; i++)
		{
			this.data[2 * (i + offset)] = complexData[i].getReal();
			this.data[2 * (i + offset) + 1] = complexData[i].getImag();
		}

		this.result = new double[2 * this.paddedLength];  // result array must be same size as padded length
	} // FourierTransform() constructor


	/**
	 * Gets the padded length.
	 * <p>
	 * The padded length is the power-of-two length the FFT uses, which may be different from the original length of the data.
	 *
	 * @return The padded length.
	 */
	public int getPaddedLength()
	{
		return this.paddedLength;
	}


	/**
	 * Sets the window applied to the input data before the transform.
	 *
	 * @param window the window.
	 */
	public void setWindow(FFTWindow window)
	{
		this.setWindow(window, 0.0);
	}


	/**
	 * Sets the window applied to the input data before the transform.
	 *
	 * @param window the window.
	 * @param alpha the window parameter.
	 */
	public void setWindow(FFTWindow window, double alpha)
	{
		this.window = window;  // set the window type
		this.window.setAlpha(alpha); // set the alpha value (if applicable)
		// The window is applied once, here, to the current data. transform() then reads spectrum
		// instead of data until clearWindow().
		this.spectrum = new double[2 * this.paddedLength];   // window output array
		this.magnitudes = new double[this.paddedLength]; // window magnitudes

		// apply the window
		this.window.apply(this.data,
						  this.spectrum,
						  this.magnitudes);
	} // setWindow()


	/**
	 * Clears the filter window (if any).
	 */
	public void clearWindow()
	{
		final FFTWindow oldWindow = this.window;
		// Once spectrum is null, transform() uses the unwindowed data again.
		this.window = FFTWindow.NONE;
		this.spectrum = null;
		this.magnitudes = null;
	} // clearWindow()


	/**
	 * Gets the windowed input data.
	 *
	 * @return the windowed data, or null if no window has been set.
	 */
	public double[] getSpectrum()
	{
		return this.spectrum;
	}


	/**
	 * Gets the magnitudes produced by the window.
	 * <p>
	 * Only non-null if a window has been applied.
	 *
	 * @return the window magnitudes.
	 */
	public double[] getMagnitudes()
	{
		return this.magnitudes;
	}


	/**
	 * Applies a Fourier transform to the data (or to the windowed data, if a window is set), scaling the
	 * result by 1 / sqrt(padded length).
	 * 
	 * @param shiftHalves if true, swap the two halves of the result.
	 */
	public void transform(final boolean shiftHalves)
	{
		// Working on a copy leaves data and spectrum unchanged, so transform() can be run again.
		double[] buf = new double[2 * this.paddedLength];
		if (this.spectrum != null)
		{
			for (int i = 0; i < 2 * this.paddedLength; i++)
				buf[i] = this.spectrum[i];
		}
		else
		{
			for (int i = 0; i < 2 * this.paddedLength; i++)
				buf[i] = this.data[i];
		}

		transform(buf, this.direction);
		// Dividing by sqrt(N) in both directions keeps the sum of |x|^2 equal to the sum of |X|^2,
		// which main() checks. For N = 64 the result is divided by 8.
		final double norm = Math.sqrt(this.paddedLength);
		for (int i = 0; i < 2 * this.paddedLength; i++)
			this.result[i] = buf[i] / norm;

		if (shiftHalves)
			this.shiftHalves();
	}


	/**
	 * In-place radix-2 complex FFT of interleaved real and imaginary values.
	 *
	 * @param data      the data to be transformed, as interleaved real and imaginary values; the number of complex
	 *                  values should be a power of 2. Output is stored in the same array.
	 * @param direction the direction of the transform.
	 */
	private static void transform(final double[] data, final FFTDirection direction)
	{
		// n is the array length rounded down to an even number of doubles, and n/2 complex points
		// must be a power of 2.
		final int n = data.length / 2 << 1;
		int j = 1;

		/* Bit-reversal reordering of the complex values */
		for (int i = 1; i < n; i += 2)
		{
			final int jj = j - 1;
			if (j > i)
			{
				final int ii = i - 1;
				double temp = data[jj];
				data[jj] = data[ii];
				data[ii] = temp;
				temp = data[jj + 1];
				data[jj + 1] = data[ii + 1];
				data[ii + 1] = temp;
			}
			int m = n >> 1;
			while (m >= 2 && j > m)
			{
				j -= m;
				m >>= 1;
			}
			j += m;
		}

		/* Butterfly passes with a trigonometric recurrence for the twiddle factors */
		int step;
		// mmax is the span, in doubles, of the sub-transforms being merged: 2, 4, ..., n/2.
		for (int mmax = 2; n > mmax; mmax = step)
		{
			step = mmax << 1;
			// The angle is 2*pi over the merged size in points. FORWARD takes the positive sign,
			// so its twiddles are exp(+i*theta*k).
			final double d_theta = (direction == FFTDirection.FORWARD ? 1 : -1) * (6.28318530717959 / mmax);
			final double temp = Math.sin(0.5 * d_theta);
			// cos(theta) - 1 is computed as -2 sin^2(theta/2) to avoid cancellation for small
			// theta. The update w += w*dw then multiplies w by exp(i*theta).
			final double dw_r = -2.0 * temp * temp;
			final double dw_i = Math.sin(d_theta);
			double w_r = 1.0;
			double w_i = 0.0;

			for (int m = 1; m < mmax; m += 2)
			{
				for (int kk = m; kk <= n; kk += step)
				{
					/* Neighbouring array indices */
					final int jj = kk - 1;
					// k2 is the partner element mmax doubles ahead of jj in the same butterfly.
					final int k2 = jj + mmax;

					/* Complex product results */
					final double dz_r = (w_r * data[k2]) - (w_i * data[k2 + 1]);
					final double dz_i = (w_r * data[k2 + 1]) + (w_i * data[k2]);

					/* High-low differences and complex sums */
					data[k2] = data[jj] - dz_r;
					data[k2 + 1] = data[jj + 1] - dz_i;
					data[jj] += dz_r;
					data[jj + 1] += dz_i;
				}

				// The old real part is kept because the update of w_i needs it after w_r has
				// changed.
				final double w_r0 = w_r;
				w_r = w_r * dw_r - w_i * dw_i + w_r;
				w_i = w_i * dw_r + w_r0 * dw_i + w_i;
			}
		}
	} // transform()


	/**
	 * Gets the result as DoubleComplexes.
	 *
	 * @return an array of DoubleComplexes, one element for each complex value of the result.
	 */
	public DoubleComplex[] getComplexResult()
	{
		// This reads the current result, so it reflects any earlier resize, and every call
		// allocates new objects.
		double[] buf = this.getResult();
		DoubleComplex[] result = new DoubleComplex[buf.length / 2];
		for (int i = 0; i < buf.length / 2; i++)
			result[i] = new DoubleComplex(buf[2 * i], buf[2 * i + 1]);

		return result;
	}


	/**
	 * Gets the result.
	 *
	 * @return An array where even elements contain the real and odd elements the imaginary parts.
	 */
	public double[] getResult()
	{
		// The internal array itself is returned, so changes made by the caller affect later resize
		// and getComplexResult calls.
		return this.result;
	}


	/**
	 * Swap the first half of the result array with the second half.
	 */
	private void shiftHalves()
	{
		// half counts doubles: with 64 points, the first 64 doubles (points 0 to 31) swap with the
		// last 64 (points 32 to 63).
		final int half = this.result.length / 2;
		double temp;

		for (int i = 0; i < half; i++)
		{
			temp = this.result[i];
			this.result[i] = this.result[i + half];
			this.result[i + half] = temp;
		}
	}


	/**
	 * Resizes the result to paddedLength complex points (i.e. 2 * paddedLength elements).
	 * <p>
	 * If the supplied length is the same as the current length, the result returned is the same as the result from {@link #getResult()}.
	 *
	 * @param paddedLength the number of complex points to keep.
	 * @param zeroFillMode the zero-fill mode that determines which points are kept.
	 *
	 * @return an array where even elements contain the real and odd elements the imaginary parts.
	 */
	public double[] resize(final int paddedLength,
						   final ZeroFillMode zeroFillMode)
	{
		// The parameter shadows the field, so only result changes and getPaddedLength() still
		// reports the transform length. With equal lengths the mode is never examined.
		if (this.result.length != paddedLength * 2)
		{
			// The offsets mirror the constructor: keeping 48 of 64 points, SYMMETRICALLY starts at
			// point 8 and AT_START at 16. The requested count must not exceed the current one, or
			// the offset goes negative and the copy goes out of range.
			int offset = 0;
			// A null mode throws NullPointerException here.
			switch (zeroFillMode)
			{
				case AT_START:
					offset = this.result.length / 2 - paddedLength;
					break;
				case SYMMETRICALLY:
					offset = (this.result.length / 2 - paddedLength) / 2;
					break;
				case AT_END:
					offset = 0;
					break;
				default:
					throw new InternalError("unimplemented zero-filling mode: " + zeroFillMode);
			}

			double[] resultCopy = new double[paddedLength * 2];
			for (int i = 0; i < paddedLength; i++)
			{
				resultCopy[2 * i] = this.result[2 * (i + offset)];
				resultCopy[2 * i + 1] = this.result[2 * (i + offset) + 1];
			}
			// Any later resize starts from this shorter array.
			this.result = resultCopy;
		}

		return this.result;
	} // resize()


	/**
	 * Finds the largest power of two which is less than or equal to the input.
	 *
	 * @param value a positive integer, no greater than 2^30.
	 *
	 * @return the floor power of two for <code>value</code>
	 *
	 * @throws IllegalArgumentException if value is not positive or is too big.
	 */
	public static int floorPowerOfTwo(final int value)
	{
		if (value < 1)
		{
			throw new IllegalArgumentException("non-positive value: " + value);
		}
		if (value > 1073741824)
		{
			throw new IllegalArgumentException(value + " too big");
		}

		int test;
		// The loop halves from 2^30 until the value is not above the input; 100 stops at 64.
		for (test = 1073741824; test > value; test /= 2)
		{
		}
		return test;
	}


	/**
	 * Finds the smallest power of two which is greater than or equal to the input.
	 * <p>
	 * Thus, given 3 the return value would be 4, but given 4 the return value would also be 4.
	 *
	 * @param value a positive integer.
	 *
	 * @return the next power of two for value
	 *
	 * @throws IllegalArgumentException if value is not positive or is too big.
	 */
	public static int nextPowerOfTwo(final int value)
	{
		if (value < 1)
		{
			throw new IllegalArgumentException("non-positive value: " + value);
		}

		// The loop stops before reaching 2^30, so the largest answer is 2^29 and anything above it
		// throws. Both 48 and 64 give 64.
		for (int test = 1; test < 1073741824; test <<= 1)
		{
			if (value <= test)
			{
				return test;
			}
		}
		throw new IllegalArgumentException(value + " too big");
	}


	/**
	 * Returns true iff the length is a power of two.
	 *
	 * @param length a non-zero, positive, integer.
	 *
	 * @return true iff the length is a power of two.
	 *
	 * @throws IllegalArgumentException if length is &lt;= 0.
	 */
	public static boolean isPowerOfTwo(final int length)
	{
		// This passes on nextPowerOfTwo's exceptions, so values <= 0 or above 2^29 throw instead
		// of returning false.
		return length == nextPowerOfTwo(length);
	}

	
	/** for unit test. */
	private static final int TEST_LENGTH = 48;
	
	/** for unit test. */
	private static final int TEST_HALF_LENGTH = 24;
	
	/** for unit test. */
	private static final float TEST_SCALE = 10.0f;
	
	/** for unit test. */
	private static final float TEST_FACTOR = 5.0f;


	/**
	 * main().
	 *
	 * @param args The command-line arguments.
	 */
	public static void main(final String[] args)
	{
		System.out.println("Testing " + FourierTransform.class.getSimpleName());

		try
		{
			PrintStream f = new PrintStream(new FileOutputStream("TimeSeries.txt"));
			double[] data = new double[TEST_LENGTH];
			final double dx = 0.1308996938995747; /* 2 * pi / TEST_LENGTH */
			for (int j = 0; j < TEST_LENGTH; j++)
			{
				// Samples sit half a step off the grid, running from -pi + dx/2 to pi - dx/2. The
				// x == 0.0 branch supplies the limit of sin(5x)/(5x), scaled by TEST_SCALE.
				double x = (-Math.PI) + (j + 0.5) * dx;
				if (x == 0.0)
				{
					data[j] = TEST_SCALE;
				}
				else
				{
					data[j] = TEST_SCALE * StrictMath.sin(TEST_FACTOR * x) / TEST_FACTOR / x;
				}
				f.println(x + " " + data[j]);
			}
			f.println("&");

			/* The power of the time series */
			double dataPower = 0.0;
			for (int i = 0; i < TEST_LENGTH; i++)
			{
				dataPower += data[i] * data[i];
			}
			System.out.println(FourierTransform.class.getSimpleName() + ": time series power=" + dataPower);

			/* Test a forward FFT */
			FourierTransform fft = new ForwardFft(data, ZeroFillMode.SYMMETRICALLY);
			// The 48 samples are padded to 64, with 8 zeros on each side.
			fft.transform(false); // no halves shifting
			DoubleComplex[] result = fft.getComplexResult();

			PrintStream spectrumFile = new PrintStream(new FileOutputStream("Spectrum.txt"));
			int i = 0;
			double spectralPower = 0.0;
			for (DoubleComplex dc : result)
			{
				spectrumFile.println(Integer.toString(i++) + ' ' + dc.getReal());
				spectralPower += dc.getReal() * dc.getReal() + dc.getImag() * dc.getImag();
			}
			spectrumFile.println("&");
			i = 0;
			for (DoubleComplex dc : result)
			{
				spectrumFile.println(Integer.toString(i++) + ' ' + dc.getImag());
			}
			spectrumFile.println("&");
			i = 0;
			for (DoubleComplex dc : result)
			{
				spectrumFile.println(Integer.toString(i++) + ' ' + dc.getMod());
			}
			spectrumFile.println("&");
			spectrumFile.close();
			System.out.println(FourierTransform.class.getSimpleName() + ": spectral power=" + spectralPower);

			/* zero the high frequencies and transform back */
			for (int j = 12; j < result.length - 12; j++)
			{
				// This clears bins 12 to 51 of 64, keeping the 12 lowest bins at each end of the
				// spectrum.
				result[j] = new DoubleComplex();
			}
			fft = new ComplexFourierTransform(result);
			// The back transform gives 64 points; resize then keeps the middle 48, where the input
			// samples were placed.
			fft.transform(false);

			/* truncate the result */
			fft.resize(TEST_LENGTH, ZeroFillMode.SYMMETRICALLY);
			result = fft.getComplexResult();

			/* check its power */
			double resultPower = 0.0;
			int j = 0;

			for (DoubleComplex dc : result)
			{
				f.println(-Math.PI + (j + 0.5) * dx + " " + dc.getReal());
				resultPower += dc.getReal() * dc.getReal() + dc.getImag() * dc.getImag();
				j++;
			}
			System.out.println(FourierTransform.class.getSimpleName() + ": back-transformed power=" + resultPower);
			f.println("&");
			f.close();

			// we allow a difference of 0.01%
			if (Math.abs((dataPower - resultPower) / dataPower) > 0.0001)
			{
				// The powers may differ by at most 0.01%, so the cleared bins and the trimmed
				// padding together must carry less than that fraction of the power.
				System.err.println(FourierTransform.class.getSimpleName() + " FAILED: mismatch between original power " +
								   "(" + dataPower + ") and back-transformed power (" + resultPower + ")");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
		}
		catch (IOException ioe)
		{
			System.err.println(FourierTransform.class.getSimpleName() + " FAILED:" + ioe.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	}
}
