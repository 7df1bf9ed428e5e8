package com.velsavia.apps.register;

import com.velsavia.image.VolumeInterpolator;

/**
 * Interpolation helper thread that releases its interpolator and arrays once it has run.
 */
class InterpolationThread extends Thread
{
	/**
	 * The volume interpolator to use.
	 */
	private VolumeInterpolator interpolator;

	/**
	 * The input to interpolate.
	 */
	private float[] input;

	/**
	 * The location to store the output.
	 */
	private float[] output;

	/**
	 * Creates a new interpolation thread.
	 *
	 * @param interpolator the volume interpolator to use.
	 * @param input        the input to interpolate.
	 * @param output       the location to store the output.
	 */
	InterpolationThread(VolumeInterpolator interpolator, float[] input, float[] output)
	{
		super();

		// The thread is named after its class so that it can be identified in thread dumps.
		this.setName(this.getClass().getSimpleName());

		this.interpolator = interpolator;
		this.input = input;
		this.output = output;
	}

	/**
	 * run this interpolation thread
	 */
	@Override
	public void run()
	{
		// The references are cleared after interpolating so the arrays can be collected while the
		// thread object is still held. Because of this, run() works only once.
		this.interpolator.interpolate(this.input, this.output);
		this.interpolator = null;
		this.input = null;
		this.output = null;
	}
}
