package com.velsavia.apps.diffeoregister;

import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.MonitorWorker;

/**
 * A thread that integrates a Diffeomorphism with Runge-Kutta steps for a contiguous range of
 * pixels.
 * <p>
 * The image is carried along the flow, so each pixel of the range takes the intensity that the flow
 * brings to it: its position is traced back against the flow for the given number of steps, and the
 * intensity of the interpolated image at the position reached is stored as the pixel's result
 * (points themselves go with the flow, as in {@link Diffeomorphism#integratePoint}). If Jacobian
 * arrays are given, the pixel's transformation matrix and its adjoint are accumulated along the path.
 * </p>
 */
class IntegrationThread extends Thread
{
	private final Diffeomorphism owner;
	private final int startPixel;
	private final int endPixel;
	private final float startTime;
	private final float[][][] jacobians;
	private final float[][][] inverseJacobians;
	private final int steps;
	private final float stepSize;
	private final float[] result;
	private final VolumeInterpolator interpolator;
	private final MonitorWorker worker;

	/**
	 * Constructor.
	 *
	 * @param owner            the Diffeomorphism to integrate.
	 * @param startPixel       the first pixel of the range.
	 * @param endPixel         the pixel after the last one of the range.
	 * @param startTime        the start time of the integration.
	 * @param jacobians        the transformation matrix of each pixel, updated in place, or null if not required.
	 * @param inverseJacobians the adjoint matrix of each pixel, updated in place, or null if not required.
	 * @param steps            the number of integration steps.
	 * @param stepSize         the time step (negative to integrate backwards in time).
	 * @param result           the interpolated intensity at the end position of each pixel is stored here.
	 * @param interpolator     the interpolator of the image that is carried along the flow.
	 * @param worker           for cancelling the run (null if none).
	 */
	IntegrationThread(final Diffeomorphism owner,
					  final int startPixel,
					  final int endPixel,
					  final float startTime,
					  final float[][][] jacobians,
					  final float[][][] inverseJacobians,
					  final int steps,
					  final float stepSize,
					  final float[] result,
					  final VolumeInterpolator interpolator,
					  final MonitorWorker worker)
	{
		super();
		this.owner = owner;
		this.startPixel = startPixel;
		this.endPixel = endPixel;
		this.startTime = startTime;
		this.jacobians = jacobians;
		this.inverseJacobians = inverseJacobians;
		this.steps = steps;
		this.stepSize = stepSize;
		this.result = result;
		this.interpolator = interpolator;
		this.worker = worker;
	} // constructor

	@Override
	public void run()
	{
		final float[] value = new float[1];
		for (int p = this.startPixel; p < this.endPixel; p++)
		{
			if (this.worker != null && this.worker.isCancelled())
				return;
			float[] position = new float[]{this.owner.refPositions[3 * p],
										   this.owner.refPositions[3 * p + 1],
										   this.owner.refPositions[3 * p + 2]};
			final float[][] map = (this.jacobians != null) ? this.jacobians[p] : null;
			final float[][] adjoint = (this.inverseJacobians != null) ? this.inverseJacobians[p] : null;
			// trace the pixel back against the flow to where its intensity comes from
			for (int s = 0; s < this.steps; s++)
			{
				position = this.owner.integrateStep(position, -this.stepSize, map, adjoint);
			}
			// In 2-D the integration leaves z at 0; the image is sampled in the slice itself.
			if (this.owner.nDims == 2)
				position[2] = this.owner.refPositions[3 * p + 2];
			this.interpolator.interpolate(position, value);
			this.result[p] = value[0];
		}
	} // run()

} // class IntegrationThread
