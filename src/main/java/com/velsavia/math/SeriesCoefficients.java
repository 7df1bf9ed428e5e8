package com.velsavia.math;

/**
 * Holds two tables of series coefficients.
 */
class SeriesCoefficients
{
	/**
	 * Private constructor to prevent instantiation.
	 */
	private SeriesCoefficients()
	{
	} // private constructor

	/**
	 * The first series coefficient table.
	 */
	final static double[] firstCoefficients = MathTables.firstCoefficients();

	/**
	 * The second series coefficient table.
	 */
	final static double[] secondCoefficients = MathTables.secondCoefficients();

} // class SeriesCoefficients
