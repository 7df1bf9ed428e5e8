package com.velsavia.apps.diffusion;

/**
 * The phase-encoding direction of echo-planar images: the direction along which eddy-current warps
 * displace the image.
 */
enum PhaseDirection
{
	/** Phase encoding along the columns (left-right, x). */
	HORIZONTAL("horizontal"),

	/** Phase encoding along the rows (up-down, y). */
	VERTICAL("vertical");

	/** The name shown to the user. */
	private final String name;

	PhaseDirection(final String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

} // enum PhaseDirection
