package com.velsavia.apps.cord;

import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.CubicSpline;

import org.jogamp.vecmath.Point2d;

/**
 * A thread that takes one refinement step for the cord outline of one slice.
 * <p>
 * The outline of a slice is its radius at each of {@link CordFinder3#NUM_SAMPLES} angles about the
 * outline centre. Each radius is moved along the outline normal by the image energy gradient at
 * that point, plus a curvature term that keeps the outline smooth around the slice, scaled down
 * by the slice's smoothing weight. The new radii are written to the solver's own output row, so
 * the radii of all slices are read unchanged while the solvers run.
 * </p>
 */
class StageSolver extends Thread
{
	private final int slice;
	private final int minSlice;
	private final int nSlices;
	private final double[][] coeffs;
	private final double[] newCoeffs;
	private final double[][] adjust;
	private final float resolution;
	private final float sliceSpacing;
	private final Point2d[] outline;
	private final CubicSpline xRefSpline;
	private final CubicSpline yRefSpline;
	private final VolumeInterpolator xGradient;
	private final VolumeInterpolator yGradient;
	private final VolumeInterpolator zGradient;

	/**
	 * Constructor.
	 *
	 * @param slice      the slice to solve.
	 * @param minSlice   the first slice of the cord.
	 * @param nSlices    the number of slices in the image.
	 * @param coeffs     the outline radius at each angle for each slice.
	 * @param newCoeffs  the new radii of this slice are stored here.
	 * @param adjust     optional reference radii, or null.
	 * @param resolution the resolution of the outline.
	 * @param sliceSpacing the slice spacing.
	 * @param outline    the outline centre for each slice.
	 * @param xRefSpline the x reference spline.
	 * @param yRefSpline the y reference spline.
	 * @param xGradient  x-gradient interpolator.
	 * @param yGradient  y-gradient interpolator.
	 * @param zGradient  z-gradient interpolator.
	 */
	StageSolver(final int slice,
				final int minSlice,
				final int nSlices,
				final double[][] coeffs,
				final double[] newCoeffs,
				final double[][] adjust,
				final float resolution,
				final float sliceSpacing,
				final Point2d[] outline,
				final CubicSpline xRefSpline,
				final CubicSpline yRefSpline,
				final VolumeInterpolator xGradient,
				final VolumeInterpolator yGradient,
				final VolumeInterpolator zGradient)
	{
		super("cord slice " + (slice + 1));
		this.slice = slice;
		this.minSlice = minSlice;
		this.nSlices = nSlices;
		this.coeffs = coeffs;
		this.newCoeffs = newCoeffs;
		this.adjust = adjust;
		this.resolution = resolution;
		this.sliceSpacing = sliceSpacing;
		this.outline = outline;
		this.xRefSpline = xRefSpline;
		this.yRefSpline = yRefSpline;
		this.xGradient = xGradient;
		this.yGradient = yGradient;
		this.zGradient = zGradient;
	}

	@Override
	public void run()
	{
		final int nSamples = CordFinder3.NUM_SAMPLES;
		final double[] radii = this.coeffs[this.slice - this.minSlice];
		final float smoothing = CordFinder3.computeSmoothingTerm(this.slice,
																 this.minSlice,
																 this.minSlice + this.coeffs.length - 1,
																 this.nSlices,
																 this.sliceSpacing,
																 this.coeffs,
																 this.outline,
																 this.xRefSpline,
																 this.yRefSpline,
																 this.xGradient,
																 this.yGradient,
																 this.zGradient);
		final double step = this.resolution * CordFinder3.STEP_FRACTION;
		for (int kk = 0; kk < nSamples; kk++)
		{
			final float energy = CordFinder3.computeEnergyGradient(this.slice,
																   this.minSlice,
																   this.nSlices,
																   kk,
																   this.sliceSpacing,
																   this.outline,
																   this.coeffs,
																   this.adjust,
																   this.resolution,
																   this.xRefSpline,
																   this.yRefSpline,
																   this.xGradient,
																   this.yGradient,
																   this.zGradient);
			// the outline is closed, so the neighbours of the first and last angles wrap round
			final double previous = radii[(kk + nSamples - 1) % nSamples];
			final double next = radii[(kk + 1) % nSamples];
			final double curvature = CordFinder3.HALF_WEIGHT * (previous + next) - radii[kk];
			final double move = step * (energy + CordFinder3.CURVATURE_FACTOR * curvature / this.resolution) / smoothing;
			// a radius cannot become negative
			this.newCoeffs[kk] = Math.max(0.0, radii[kk] + move);
		}
	}
}
