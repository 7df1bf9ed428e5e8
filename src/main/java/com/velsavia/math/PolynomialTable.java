package com.velsavia.math;

/**
 * Holds a table of polynomial coefficients.
 */
class PolynomialTable
{
	/**
	 * Private constructor to prevent instantiation.
	 */
	private PolynomialTable()
	{
	} // private constructor

	/**
	 * Table of polynomial coefficients.
	 */
	final static double[][] table = MathTables.polynomialTable();

} // class PolynomialTable
