package com.velsavia.apps.active;

import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector2f;

/**
 * A thread that takes one optimising step for the knots of one ROI at one time point.
 * <p>
 * Each knot is moved along its normal by the gradient that the RoiPropagator computes for it. The
 * move is accumulated in the knot's change vector, which keeps half of the previous move
 * (momentum), so that the knots settle smoothly.
 * </p>
 */
class PropagateOnceThread extends Thread
{
	/**
	 * The fraction of the previous move that is kept in the next move.
	 */
	private static final float MOMENTUM = 0.5F;

	private final RoiPropagator propagator;
	private final int slice;
	private final int t;
	private final int r;
	private final double[] knotX;
	private final double[] knotY;
	private final Vector2f[] changes;
	private final float radius;

	/**
	 * Constructor.
	 *
	 * @param propagator the RoiPropagator whose ROIs and images are used.
	 * @param slice      the slice index.
	 * @param t          the time point.
	 * @param r          the ROI shape index.
	 * @param knotX      the knot x positions for this time point, updated in place.
	 * @param knotY      the knot y positions for this time point, updated in place.
	 * @param changes    the accumulated knot changes for this time point, indexed by knot.
	 * @param radius     the equivalent radius of the ROI.
	 */
	PropagateOnceThread(final RoiPropagator propagator,
						final int slice,
						final int t,
						final int r,
						final double[] knotX,
						final double[] knotY,
						final Vector2f[] changes,
						final float radius)
	{
		super("propagate slice " + (slice + 1) + ", time point " + (t + 1));
		this.propagator = propagator;
		this.slice = slice;
		this.t = t;
		this.r = r;
		this.knotX = knotX;
		this.knotY = knotY;
		this.changes = changes;
		this.radius = radius;
	}

	@Override
	public void run()
	{
		final int nKnots = this.knotX.length;
		// The gradients are found for all knots before any knot is moved, so that every knot sees
		// the same ROI shape.
		final Vector2d[] gradients = new Vector2d[nKnots];
		for (int k = 0; k < nKnots; k++)
			gradients[k] = this.propagator.knotGradient(this.slice, this.t, this.r, k, this.radius);
		final float step = RoiPropagator.DEFAULT_STEP * this.radius;
		for (int k = 0; k < nKnots; k++)
		{
			final Vector2f change = this.changes[k];
			change.scale(MOMENTUM);
			change.x += (float) (gradients[k].x * step);
			change.y += (float) (gradients[k].y * step);
			this.knotX[k] += change.x;
			this.knotY[k] += change.y;
		}
	}
}
