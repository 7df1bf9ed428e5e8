/*
 * Smooths one column of a complex grid by fitting separate splines to its real and imaginary parts
 * and writing the fitted values back in place. The caller supplies the abscissae, weights and
 * spline settings, and all of these are shared unchanged by both fits.
 */
package com.velsavia.apps.cord;

import com.velsavia.image.DoubleComplex;
import com.velsavia.math.CardinalSplineFunction;

/**
 * A Thread that fits smoothing splines to the real and imaginary parts of one column of complex data, and
 * replaces the column with the fitted values.
 */
class ComplexColumnFitter extends Thread
{
	final boolean done[];
	final int column;
	final int count;
	final int last;
	final int first;
	final DoubleComplex[][] data;
	final int order;
	final float smoothing;
	final float spacing;
	final int degree;
	final float[] xs;
	final float[] weights;

	ComplexColumnFitter(final boolean[] done, final int column, final int count, final int last, final int first,
						final DoubleComplex[][] data, final int order, final float smoothing, final float spacing,
						final int degree, final float[] xs, final float[] weights)
	{
		super();
		this.done = done;
		this.column = column;
		this.count = count;
		this.last = last;
		this.first = first;
		this.data = data;
		this.order = order;
		this.smoothing = smoothing;
		this.spacing = spacing;
		this.degree = degree;
		this.xs = xs;
		this.weights = weights;
	}

	public void run()
	{
		// A column already flagged in the shared done array is skipped.
		if (!done[this.column])
		{
			try
			{
				// Arrays are sized by count but only rows 0 to last - first are filled, so count
				// must be at least last - first + 1, and any extra entries stay 0 and still reach
				// fit.
				float[] reals = new float[this.count];
				float[] imags = new float[this.count];

				for (int row = 0; row <= this.last - this.first; row++)
				{
					reals[row] = (float)(this.data[row][this.column].getReal());
					imags[row] = (float)(this.data[row][this.column].getImag());
				}

				// Two separate spline objects are needed because each fit stores its own
				// coefficients.
				final CardinalSplineFunction fitterRe
					= CardinalSplineFunction.create(this.order, this.smoothing, this.spacing, this.degree);
				final CardinalSplineFunction fitterIm
					= CardinalSplineFunction.create(this.order, this.smoothing, this.spacing, this.degree);
				fitterRe.fit(this.xs, reals, this.weights);
				fitterIm.fit(this.xs, imags, this.weights);

				// Row r is written back with both fits evaluated at xs[r], so xs must hold at
				// least last - first + 1 values.
				for (int row = 0; row <= this.last - this.first; row++)
					this.data[row][this.column] = new DoubleComplex(fitterRe.eval(new float[]{xs[row]}, false),
																	fitterIm.eval(new float[]{xs[row]}, false));
			}
			catch (Throwable t)
			{
				// The trace is printed before rethrowing because the exception ends this thread.
				t.printStackTrace();
				throw new InternalError(t.getMessage(), t);
			}
		}
	}

}
