package com.velsavia.apps.diffusion;

/**
 * The order of the correction of the warps between slices: each of the nine warp parameters (the
 * shift, shear and scale for each gradient component) is a polynomial of this order in the slice
 * position.
 */
enum SliceCorrectionOrder
{
	/** The same warp for every slice. */
	CONSTANT("constant between slices", 1),

	/** A warp that changes linearly from slice to slice. */
	LINEAR("linear between slices", 2),

	/** A warp that changes quadratically from slice to slice. */
	QUADRATIC("quadratic between slices", 3);

	/** A description of the correction order. */
	private final String description;

	/** The number of polynomial coefficients of each warp parameter. */
	private final int paramCount;

	SliceCorrectionOrder(final String description, final int paramCount)
	{
		this.description = description;
		this.paramCount = paramCount;
	}

	/**
	 * Gets a description of the correction order.
	 */
	String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the number of polynomial coefficients of each warp parameter: the number of sets of nine
	 * warp parameters.
	 */
	int getParamCount()
	{
		return this.paramCount;
	}

} // enum SliceCorrectionOrder
