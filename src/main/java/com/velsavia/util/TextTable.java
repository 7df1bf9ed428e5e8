package com.velsavia.util;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velsavia.graph.TableSeparator;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Class representing a table (of data) to be included in a text format report.
 */
public class TextTable
{
	// Instance variables

	private static final int MIN_COLUMN_WIDTH = 8; // minimum number of characters to use for each column of data

	private final String tableTitle; // title for the table, or null if no title is required
	private final int nColumns;      // the number of columns in the table
	private final String[] columnHeaders; // the headers of the columns

	/**
	 * Rows are kept in insertion order, which is the order write and getPdfPTables output them.
	 */
	List<TextTable$TableRow> tableRows = new LinkedList<TextTable$TableRow>();

	/**
	 * Create a new TextTable, with given title and column headers.
	 *
	 * @param tableTitle    title for the table, or null if no title is required.
	 * @param columnHeaders an array of Strings containing the column headers.
	 */
	public TextTable(String tableTitle,
					 String[] columnHeaders)
	{
		super();

		this.tableTitle = tableTitle;
		this.nColumns = columnHeaders.length;
		// The headers are copied, so later changes to the caller's array do not change the table.
		// The header count fixes nColumns.
		this.columnHeaders = new String[this.nColumns];
		for (int index = 0; index < this.nColumns; index++)
			this.columnHeaders[index] = columnHeaders[index];
	} // TextTable constructor


	/**
	 * Create a new TextTable, with given title, column headers, row headers and values.
	 *
	 * @param tableTitle    title for the table, or null if no title is required.
	 * @param columnHeaders an array of Strings containing the column headers.
	 * @param rowHeaders    an array of Strings containing the headers for each row.
	 * @param values        values to insert into the table. (The dimensions of this should match rowHeaders and columnHeaders).
	 */
	public TextTable(String tableTitle,
					 String[] columnHeaders,
					 String[] rowHeaders,
					 String[][] values)
	{
		// rowHeaders sets the row count. values must have at least that many rows, and each row
		// must have nColumns entries.
		this(tableTitle, columnHeaders);

		// add the table data
		for (int row = 0; row < rowHeaders.length; row++)
			this.addRow(rowHeaders[row], values[row]);
	} // TextTable() constructor


	/**
	 * Add a new data row to the <CODE>TextTable</CODE>.
	 *
	 * @param rowHeader the header text for the row. Can be null.
	 * @param data      the data to add. Elements of the array can be null.
	 *
	 * @return the number of data rows in the table after adding this row.
	 *
	 * @throws IllegalArgumentException if the number of values in data does not
	 *                                  match the number of columns in the table.
	 */
	public int addRow(String rowHeader, String[] data)
	{
		// Rows of the wrong length are rejected here, so write and getPdfPTables can index every
		// column.
		if (data.length != this.nColumns)
			throw new IllegalArgumentException("number of values in the row (" +
				data.length + ") does not match the number of columns in the table (" + this.nColumns + ")");
		this.tableRows.add(new TextTable$TableRow(rowHeader, data));
		return this.tableRows.size();
	} // addRow()


	/**
	 * Get the number of columns in the table.
	 *
	 * @return the number of columns in the table.
	 */
	public int getNColumns()
	{
		return this.nColumns;
	} // getNColumns()


	/**
	 * Get the number of rows of data in the table.
	 *
	 * @return the number of rows of data in the table.
	 */
	public int getNRows()
	{
		return this.tableRows.size();
	} // getNRows()


	/**
	 * Get the title for a row.
	 *
	 * @param row the row number [0..(this.getNRows()-1)].
	 *
	 * @return the row title, or null if no title exists.
	 */
	public String getRowHeader(int row)
	{
		return this.tableRows.get(row).rowHeader;
	} // getRowHeader()


	/**
	 * Write the table to a PrintStream.
	 *
	 * @param ps     the PrintStream to write to.
	 * @param indent an indent string to indent all lines in the table.
	 */
	public void write(PrintStream ps, String indent)
	{
		// The separator is read from the preference on every write.
		String columnSeparator = TableSeparator.getPreferred().separator;

		if (this.tableTitle != null)
			ps.println(indent + this.tableTitle);

		// The row-header column appears only if some header is non-empty. Null or empty headers
		// count as width 0.
		int rowHeaderWidth = 0;
		// find the longest row header
		for (TextTable$TableRow tableRow : this.tableRows)
		{
			if (tableRow.rowHeader != null)
			{
				if (tableRow.rowHeader.length() > rowHeaderWidth)
					rowHeaderWidth = tableRow.rowHeader.length();
			}
		}

		// All data columns share one width: the larger of 8 and the longest column header. For
		// example, headers "x" and "Intensity" give width 9.
		int columnDataWidth = MIN_COLUMN_WIDTH;
		// find the longest column header
		for (String columnHeader : this.columnHeaders)
		{
			// Every column header must be non-null here.
			if (columnHeader.length() > columnDataWidth)
				columnDataWidth = columnHeader.length();
		}

		ps.print(indent);
		if (rowHeaderWidth > 0) // we will need to skip the area above the row headers
		{
			// Blank padding over the row-header column keeps the column headers aligned with the
			// data.
			this.writePadded(ps, "", rowHeaderWidth, true);
			ps.print(columnSeparator);
		}
		for (int col = 0; col < this.nColumns; col++)
		{
			if (col > 0)
				ps.print(columnSeparator);
			this.writePadded(ps, this.columnHeaders[col], columnDataWidth, false);
		}
		ps.println();

		// write the data rows
		for (TextTable$TableRow tableRow : this.tableRows)
		{
			ps.print(indent);
			if (rowHeaderWidth > 0)
			{
				this.writePadded(ps, tableRow.rowHeader, rowHeaderWidth, true);
				ps.print(columnSeparator);
			}
			for (int col = 0; col < this.nColumns; col++)
			{
				if (col > 0)
					ps.print(columnSeparator);
				this.writePadded(ps, tableRow.data[col], columnDataWidth, false);
			}
			ps.println();
		}
	} // write()


	private static final int MAX_PDF_COLS = 8; // maximum number of columns to display in a PDF table

	/**
	 * Generate a number of PdfPTable (PDF tables) from this TextTable.
	 * The tables are designed to be at most MAX_PDF_COLS columns wide, so if there are more than MAX_PDF_COLS values in the data,
	 * this method will generate more than one table.
	 *
	 * @param headerLeading the leading (space between lines) to use for the headers.
	 * @param headerFont    the font to use for the headers.
	 * @param valueFont     the font to use for the values.
	 *
	 * @return a list of PdfPTable instances.
	 */
	public List<PdfPTable> getPdfPTables(float headerLeading,
										 Font headerFont,
										 Font valueFont)
	{
		final int ROW_HEADER_COLS = 1; // one column for the row headers

		List<PdfPTable> result = new LinkedList<PdfPTable>();

		// Splits the columns into tables of at most MAX_PDF_COLS. For example, 19 columns give
		// tables of 8, 8 and 3.
		for (int firstColumnNumber = 0; firstColumnNumber < this.nColumns; firstColumnNumber += MAX_PDF_COLS)
		{
			int nTableCols = this.nColumns - firstColumnNumber;
			if (nTableCols > MAX_PDF_COLS)
				nTableCols = MAX_PDF_COLS;

			// One extra column is added in every table for the row headers.
			PdfPTable tb = new PdfPTable(nTableCols + ROW_HEADER_COLS);

			// The title appears only on the first table and spans all its columns.
			if (firstColumnNumber == 0)
			{
				// title
				PdfPCell cell = new PdfPCell(new Paragraph(headerLeading, this.tableTitle, headerFont));
				cell.setGrayFill(0.9f);
				cell.setColspan(nTableCols + ROW_HEADER_COLS);
				tb.addCell(cell);
			}

			PdfPCell cell = new PdfPCell(new Paragraph(headerLeading, "", headerFont)); // cell above the row headers
			cell.setGrayFill(0.95f);
			tb.addCell(cell);

			for (int c = firstColumnNumber; c < firstColumnNumber + nTableCols; c++)
			{
				cell = new PdfPCell(new Paragraph(headerLeading, this.columnHeaders[c], headerFont));
				cell.setGrayFill(0.95f);
				tb.addCell(cell);
			}

			// add all the rows
			for (TextTable$TableRow tableRow : this.tableRows)
			{
				cell = new PdfPCell(new Paragraph(headerLeading, tableRow.rowHeader, headerFont));
				cell.setGrayFill(0.95f);
				tb.addCell(cell); // the row header

				for (int c = firstColumnNumber; c < firstColumnNumber + nTableCols; c++)
					tb.addCell(new PdfPCell(new Paragraph(0, tableRow.data[c], valueFont)));
			}

			result.add(tb);
		}

		return result;
	} // getPdfPTables()


	// write the given text to a print stream, padded to the given width
	private void writePadded(PrintStream ps, String text, int minimumWidth, boolean leftAlign)
	{
		// Null is printed as empty. Text is trimmed before padding, so leading and trailing spaces
		// are not kept.
		if (text == null)
			text = "";
		text = text.trim();
		// Text longer than minimumWidth gives negative padding. No spaces are printed and the text
		// is not cut, so later columns shift right.
		int padding = minimumWidth - text.length();
		// Row headers are left-aligned and data values are right-aligned.
		if (leftAlign)
		{
			ps.print(text);
			for (int i = 0; i < padding; i++)
				ps.print(" ");
		}
		else
		{
			for (int i = 0; i < padding; i++)
				ps.print(" ");
			ps.print(text);
		}
	} // writePadded()

} // class TextTable
