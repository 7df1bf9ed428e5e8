package com.velsavia.features.hog;

/**
 * Whether the direction of an intensity gradient counts its sign.
 */
public enum GradientSign
{
	/**
	 * Gradients in opposite directions are told apart: orientations cover a full turn.
	 */
	SIGNED(2.0 * Math.PI);

	/**
	 * The range of the orientations, in radians.
	 */
	final double range;

	private GradientSign(final double range)
	{
		this.range = range;
	}
}
