package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

/**
 * Brackets a minimum of a function of one variable: finds three abscissae a, b, c such that b lies
 * between a and c and f(b) is less than both f(a) and f(c), by downhill steps growing by the
 * golden ratio, with parabolic extrapolation where it helps.
 */
class MinimumBracketer
{
	/** The ratio by which successive intervals are magnified. */
	private static final float GOLD = 1.618034f;

	/** The largest magnification allowed for a parabolic-fit step. */
	private static final float GLIMIT = 100.0f;

	/** Prevents division by zero in the parabolic fit. */
	private static final float TINY = 1.0e-20f;

	/** The largest number of steps before giving up (e.g. for a function with no minimum). */
	private static final int MAX_STEPS = 1000;

	/**
	 * Private constructor to prevent instantiation.
	 */
	private MinimumBracketer()
	{
	}

	/**
	 * Brackets a minimum of a function of one variable, searching downhill from two starting
	 * abscissae.
	 *
	 * @param ax      the first starting abscissa.
	 * @param bx      the second starting abscissa.
	 * @param f       the function, of one variable.
	 * @param verbose if true, prints each bracketing step.
	 * @return the abscissae {a, b, c} of the bracket, with f(b) &le; f(a) and f(b) &le; f(c).
	 * @throws NotFittedException       if no bracket is found within the step limit.
	 * @throws CancelledException       if the function evaluation was cancelled.
	 * @throws InvalidArgumentException if the two starting abscissae are the same.
	 */
	static float[] bracket(float ax, float bx, final ObjectiveFunction f, final boolean verbose)
		throws NotFittedException, CancelledException, InvalidArgumentException
	{
		if (ax == bx)
			throw new InvalidArgumentException("cannot bracket a minimum from a zero-length starting interval");
		final float[] x = new float[1];
		float fa = eval(f, x, ax);
		float fb = eval(f, x, bx);
		if (fb > fa)
		{
			// go downhill from a to b
			float temp = ax;
			ax = bx;
			bx = temp;
			temp = fa;
			fa = fb;
			fb = temp;
		}
		float cx = bx + GOLD * (bx - ax);
		float fc = eval(f, x, cx);
		int steps = 0;
		while (fb > fc)
		{
			if (verbose)
				System.out.println("MinimumBracketer: a=" + ax + " b=" + bx + " c=" + cx + " f(b)=" + fb + " f(c)=" + fc);
			if (++steps > MAX_STEPS || Float.isInfinite(cx) || Float.isNaN(cx))
				throw new NotFittedException("could not bracket a minimum");
			// parabolic extrapolation from a, b and c
			final float r = (bx - ax) * (fb - fc);
			final float q = (bx - cx) * (fb - fa);
			final float denominator = 2.0f * Math.copySign(Math.max(Math.abs(q - r), TINY), q - r);
			float u = bx - ((bx - cx) * q - (bx - ax) * r) / denominator;
			final float ulim = bx + GLIMIT * (cx - bx);
			float fu;
			if ((bx - u) * (u - cx) > 0.0f)
			{
				// the parabolic minimum is between b and c
				fu = eval(f, x, u);
				if (fu < fc)
				{
					// minimum between b and c
					ax = bx;
					bx = u;
					fa = fb;
					fb = fu;
					break;
				}
				else if (fu > fb)
				{
					// minimum between a and u
					cx = u;
					fc = fu;
					break;
				}
				// the parabolic fit was no use: use the default magnification
				u = cx + GOLD * (cx - bx);
				fu = eval(f, x, u);
			}
			else if ((cx - u) * (u - ulim) > 0.0f)
			{
				// the parabolic minimum is between c and its allowed limit
				fu = eval(f, x, u);
				if (fu < fc)
				{
					bx = cx;
					cx = u;
					u = cx + GOLD * (cx - bx);
					fb = fc;
					fc = fu;
					fu = eval(f, x, u);
				}
			}
			else if ((u - ulim) * (ulim - cx) >= 0.0f)
			{
				// limit the parabolic step to its maximum value
				u = ulim;
				fu = eval(f, x, u);
			}
			else
			{
				// reject the parabolic step: use the default magnification
				u = cx + GOLD * (cx - bx);
				fu = eval(f, x, u);
			}
			// eliminate the oldest point and continue
			ax = bx;
			bx = cx;
			cx = u;
			fa = fb;
			fb = fc;
			fc = fu;
		}
		if (verbose)
			System.out.println("MinimumBracketer: bracket a=" + ax + " b=" + bx + " c=" + cx);
		return new float[] {ax, bx, cx};
	}

	/**
	 * Evaluates the function at an abscissa.
	 */
	private static float eval(final ObjectiveFunction f, final float[] x, final float value)
		throws CancelledException
	{
		x[0] = value;
		return f.eval(x, false);
	}
} // class MinimumBracketer
