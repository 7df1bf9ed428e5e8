package com.velsavia.math;

/**
 * Builds the tables held by {@link SeriesTables}, {@link SeriesCoefficients} and {@link PolynomialTable}.
 * Each table is computed in double-double arithmetic with {@link DoubleDoubleMath}, and each entry is
 * split into its high word (in the first table of a pair) and low word (in the second).
 */
class MathTables
{
	/**
	 * The largest integer exponent k (in magnitude) for which e<SUP>k</SUP> is tabulated.
	 */
	static final int SERIES_TABLE_MAX_INDEX = 750;

	/**
	 * The number of fractional steps in [0, 1] for which e<SUP>x</SUP> is tabulated.
	 */
	static final int COEFFICIENT_STEPS = 1024;

	/**
	 * The number of mantissa values in [1, 2) for which ln(x) is tabulated.
	 */
	static final int POLYNOMIAL_TABLE_LENGTH = 1024;

	/**
	 * Private constructor to prevent instantiation.
	 */
	private MathTables()
	{
	} // private constructor

	/**
	 * Computes e<SUP>k</SUP> for k = -SERIES_TABLE_MAX_INDEX + 1 to SERIES_TABLE_MAX_INDEX - 1, entry
	 * k + SERIES_TABLE_MAX_INDEX holding e<SUP>k</SUP>, as double-double pairs (entry 0 stays 0).
	 *
	 * @return the table, one {high, low} pair for each entry.
	 */
	private static double[][] seriesTable()
	{
		final double[][] table = new double[2 * SERIES_TABLE_MAX_INDEX][2];
		final double[] value = new double[2];
		final double[] reciprocal = new double[2];
		for (int k = 0; k < SERIES_TABLE_MAX_INDEX; k++)
		{
			DoubleDoubleMath.expInt(k, value);
			table[k + SERIES_TABLE_MAX_INDEX][0] = value[0];
			table[k + SERIES_TABLE_MAX_INDEX][1] = value[1];
			if (k != 0)
			{
				// e^-k is the reciprocal of e^k
				DoubleDoubleMath.reciprocal(value, reciprocal);
				table[SERIES_TABLE_MAX_INDEX - k][0] = reciprocal[0];
				table[SERIES_TABLE_MAX_INDEX - k][1] = reciprocal[1];
			}
		}
		return table;
	}

	/**
	 * Gets the high words of the table of e<SUP>k</SUP> for integer k.
	 *
	 * @return the high words, entry k + SERIES_TABLE_MAX_INDEX holding e<SUP>k</SUP>.
	 */
	static double[] firstSeriesTable()
	{
		return column(seriesTable(), 0);
	}

	/**
	 * Gets the low words of the table of e<SUP>k</SUP> for integer k.
	 *
	 * @return the low words, entry k + SERIES_TABLE_MAX_INDEX holding e<SUP>k</SUP>.
	 */
	static double[] secondSeriesTable()
	{
		return column(seriesTable(), 1);
	}

	/**
	 * Computes e<SUP>i / COEFFICIENT_STEPS</SUP> for i = 0 to COEFFICIENT_STEPS, as double-double pairs.
	 *
	 * @return the table, one {high, low} pair for each entry.
	 */
	private static double[][] coefficientTable()
	{
		final double[][] table = new double[COEFFICIENT_STEPS + 1][2];
		for (int i = 0; i <= COEFFICIENT_STEPS; i++)
			DoubleDoubleMath.exp((double)i / COEFFICIENT_STEPS, table[i]);
		return table;
	}

	/**
	 * Gets the high words of the table of e<SUP>x</SUP> for x = i / COEFFICIENT_STEPS in [0, 1].
	 *
	 * @return the high words, entry i holding e<SUP>i / COEFFICIENT_STEPS</SUP>.
	 */
	static double[] firstCoefficients()
	{
		return column(coefficientTable(), 0);
	}

	/**
	 * Gets the low words of the table of e<SUP>x</SUP> for x = i / COEFFICIENT_STEPS in [0, 1].
	 *
	 * @return the low words, entry i holding e<SUP>i / COEFFICIENT_STEPS</SUP>.
	 */
	static double[] secondCoefficients()
	{
		return column(coefficientTable(), 1);
	}

	/**
	 * Gets the table of ln(x) for the mantissas x = 1 + i / POLYNOMIAL_TABLE_LENGTH in [1, 2), each
	 * evaluated with the series of {@link DoubleDoubleMath#evalChebyshev(double)}.
	 *
	 * @return the table, entry i holding ln(1 + i / POLYNOMIAL_TABLE_LENGTH) as a {high, low} pair.
	 */
	static double[][] polynomialTable()
	{
		final double[][] table = new double[POLYNOMIAL_TABLE_LENGTH][];
		for (int i = 0; i < POLYNOMIAL_TABLE_LENGTH; i++)
			table[i] = DoubleDoubleMath.evalChebyshev(1.0 + (double)i / POLYNOMIAL_TABLE_LENGTH);
		return table;
	}

	/**
	 * Gets one column of a table of double-double pairs.
	 *
	 * @param table  the table.
	 * @param column 0 for the high words, 1 for the low words.
	 * @return the column.
	 */
	private static double[] column(final double[][] table, final int column)
	{
		final double[] words = new double[table.length];
		for (int i = 0; i < table.length; i++)
			words[i] = table[i][column];
		return words;
	}

} // class MathTables
