package com.velsavia.apps.organise;

/**
 * The pair of components that the two input images of a complex image represent.
 */
enum ComplexComponents
{
	/** The first image holds the real part, the second the imaginary part. */
	REAL_IMAGINARY,

	/** The first image holds the magnitude, the second the phase. */
	MAGNITUDE_PHASE

} // enum ComplexComponents
