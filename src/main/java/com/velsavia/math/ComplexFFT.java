package com.velsavia.math;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * An in-place fast Fourier transform of complex data of up to three dimensions, held as separate
 * real and imaginary arrays. Each dimension must be a power of two.
 * <p>
 * The forward transform is not scaled; the backward transform is scaled by 1/N, so a forward
 * transform followed by a backward one gives back the data, and the product of two forward
 * transforms, transformed back, is their circular convolution.
 */
public class ComplexFFT
{
	/** The real and imaginary parts, indexed [(i * n2 + j) * n3 + k]. */
	private final double[] re, im;

	/** The dimensions; the last varies fastest. */
	private final int n1, n2, n3;

	/** The direction of the transform. */
	private final FFTDirection direction;

	/** The number of threads to use. */
	private final int nThreads;

	/**
	 * Sets up a transform.
	 *
	 * @param re        the real parts; transformed in place.
	 * @param im        the imaginary parts; transformed in place.
	 * @param n1        the first (slowest-varying) dimension.
	 * @param n2        the second dimension.
	 * @param n3        the third (fastest-varying) dimension.
	 * @param direction the direction of the transform.
	 * @param nThreads  the number of threads to use (at least 1).
	 * @throws IllegalArgumentException if a dimension is not a power of two, or the arrays do not
	 *                                  hold n1 * n2 * n3 values.
	 */
	public ComplexFFT(final double[] re, final double[] im,
	                  final int n1, final int n2, final int n3,
	                  final FFTDirection direction,
	                  final int nThreads)
	{
		for (int n : new int[] {n1, n2, n3})
		{
			if (!FourierTransform.isPowerOfTwo(n))
				throw new IllegalArgumentException("dimension " + n + " is not a power of 2");
		}
		if (re.length != n1 * n2 * n3 || im.length != re.length)
			throw new IllegalArgumentException("data arrays do not match the dimensions " + n1 + "x" + n2 + "x" + n3);
		this.re = re;
		this.im = im;
		this.n1 = n1;
		this.n2 = n2;
		this.n3 = n3;
		this.direction = direction;
		this.nThreads = Math.max(nThreads, 1);
	}

	/**
	 * Does the transform, in place, along each dimension in turn.
	 */
	public void transform()
	{
		// along the third dimension: lines start at each (i, j), stride 1
		this.transformLines(this.n1 * this.n2, this.n3, 1, line -> line * this.n3);
		// along the second dimension: lines start at each (i, k), stride n3
		this.transformLines(this.n1 * this.n3, this.n2, this.n3,
		                    line -> (line / this.n3) * this.n2 * this.n3 + line % this.n3);
		// along the first dimension: lines start at each (j, k), stride n2 * n3
		this.transformLines(this.n2 * this.n3, this.n1, this.n2 * this.n3, line -> line);

		if (this.direction == FFTDirection.BACKWARD)
		{
			final double scale = 1.0 / this.re.length;
			for (int i = 0; i < this.re.length; i++)
			{
				this.re[i] *= scale;
				this.im[i] *= scale;
			}
		}
	}

	/** Gives the index of the first element of a line. */
	private interface LineStart
	{
		int of(int line);
	}

	/**
	 * Transforms a set of lines of the data.
	 *
	 * @param nLines the number of lines.
	 * @param length the length of each line.
	 * @param stride the index step along a line.
	 * @param start  the index of the first element of each line.
	 */
	private void transformLines(final int nLines, final int length, final int stride, final LineStart start)
	{
		if (length < 2)
			return;
		if (this.nThreads == 1 || nLines < 2)
		{
			final double[] lr = new double[length], li = new double[length];
			for (int line = 0; line < nLines; line++)
				this.transformLine(start.of(line), length, stride, lr, li);
			return;
		}
		final ExecutorService executor = Executors.newFixedThreadPool(this.nThreads);
		try
		{
			final List<Future<?>> futures = new ArrayList<>();
			final int perThread = (nLines + this.nThreads - 1) / this.nThreads;
			for (int first = 0; first < nLines; first += perThread)
			{
				final int from = first;
				final int to = Math.min(first + perThread, nLines);
				futures.add(executor.submit(() -> {
					final double[] lr = new double[length], li = new double[length];
					for (int line = from; line < to; line++)
						this.transformLine(start.of(line), length, stride, lr, li);
				}));
			}
			for (Future<?> future : futures)
				future.get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Fourier transform interrupted", e);
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException("Fourier transform failed: " + e.getCause(), e.getCause());
		}
		finally
		{
			executor.shutdown();
		}
	}

	/**
	 * Transforms one line: copies it out, applies a radix-2 FFT, and copies it back.
	 */
	private void transformLine(final int first, final int n, final int stride, final double[] lr, final double[] li)
	{
		for (int i = 0; i < n; i++)
		{
			lr[i] = this.re[first + i * stride];
			li[i] = this.im[first + i * stride];
		}
		// bit-reversal reordering
		for (int i = 1, j = 0; i < n; i++)
		{
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			if (i < j)
			{
				double t = lr[i];
				lr[i] = lr[j];
				lr[j] = t;
				t = li[i];
				li[i] = li[j];
				li[j] = t;
			}
		}
		// butterflies: exp(-2 pi i k / N) forward, exp(+2 pi i k / N) backward
		final double sign = (this.direction == FFTDirection.FORWARD) ? -1.0 : 1.0;
		for (int len = 2; len <= n; len <<= 1)
		{
			final double angle = sign * 2.0 * Math.PI / len;
			final double wr = Math.cos(angle), wi = Math.sin(angle);
			for (int i = 0; i < n; i += len)
			{
				double cr = 1.0, ci = 0.0;
				for (int k = 0; k < len / 2; k++)
				{
					final int a = i + k, b = i + k + len / 2;
					final double tr = lr[b] * cr - li[b] * ci;
					final double ti = lr[b] * ci + li[b] * cr;
					lr[b] = lr[a] - tr;
					li[b] = li[a] - ti;
					lr[a] += tr;
					li[a] += ti;
					final double ncr = cr * wr - ci * wi;
					ci = cr * wi + ci * wr;
					cr = ncr;
				}
			}
		}
		for (int i = 0; i < n; i++)
		{
			this.re[first + i * stride] = lr[i];
			this.im[first + i * stride] = li[i];
		}
	}
}
