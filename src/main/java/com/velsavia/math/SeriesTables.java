package com.velsavia.math;

/**
 * Holds two series tables.
 */
class SeriesTables
{
	/**
	 * Private constructor to prevent instantiation.
	 */
	private SeriesTables()
	{
	} // private constructor

	/**
	 * The first series table.
	 */
	final static double[] firstTable = MathTables.firstSeriesTable();

	/**
	 * The second series table.
	 */
	final static double[] secondTable = MathTables.secondSeriesTable();

} // class SeriesTables
