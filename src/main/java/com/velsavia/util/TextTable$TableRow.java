package com.velsavia.util;

/**
 * A row of a {@link TextTable}: its header and its data values.
 */
class TextTable$TableRow
{
	/**
	 * The header text for the row; may be null.
	 */
	final String rowHeader;

	/**
	 * The data values of the row, one per column.
	 */
	final String[] data;

	/**
	 * Creates a row.
	 *
	 * @param rowHeader the header text for the row; may be null.
	 * @param data      the data values of the row.
	 */
	TextTable$TableRow(String rowHeader, String[] data)
	{
		this.rowHeader = rowHeader;
		this.data = data;
	}
}
