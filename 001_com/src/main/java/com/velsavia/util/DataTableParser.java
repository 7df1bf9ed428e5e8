package com.velsavia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * A class for parsing a rectangular data table for reading from a file.
 * This utility is suited to reading a table of observations consisting of a number of rows
 * (each row corresponding to one observation) and a fixed number of numerical columns separated by
 * whitespace, commas or semicolons.
 * <p>
 * Text following "#" or "//" on a line is ignored.
 * </p>
 * <pre>
 *
 * Example usage:
 * <p>
 * DataTableParser dtp = new DataTableParser(tableFile);
 * double[][] table = dtp.getTable();
 * </pre>
 */
public class DataTableParser
{
  /**
   * The data table.
   */
  double[][] dataMatrix;


  /**
   * Parses the supplied data table file.
   *
   * @throws IOException    if there is a problem reading from the file.
   * @throws ParseException if any non-numerical characters are found on data lines of the table, or the rows
   *                        have differing numbers of columns.
   */
  public DataTableParser(final File tableFile)
          throws IOException, ParseException
  {
    // The reader uses the platform default charset. try-with-resources closes the file even when a
    // ParseException is thrown.
    try (final Reader tableReader = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile))))
    {
      // Tokenizer to parse the table file:
      final StreamTokenizer st = new StreamTokenizer(tableReader);
      st.parseNumbers();
      // Line ends become tokens, so each text line becomes one row. Commas and semicolons count as
      // whitespace, so "1,2;3" gives three values and ",," gives no empty value. With the
      // tokenizer's defaults, a single '/' also starts a comment.
      st.eolIsSignificant(true);
      st.slashSlashComments(true);
      st.commentChar('#');
      st.whitespaceChars(',', ',');
      st.whitespaceChars(';', ';');

      // Read in the data file
      List<List<Double>> dataRows = new LinkedList<>();
      Integer nDataCols = null;
      while (st.nextToken() != StreamTokenizer.TT_EOF)
      {
        // A valid line can contain lists of numbers separated by whitespace
        List<Double> nextRow = new LinkedList<>();
        while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF)
        {
          if (st.ttype == StreamTokenizer.TT_NUMBER)
          {
            // The tokenizer splits an exponent off the number. For example, "1.5e3" reads as 1.5
            // and then the word "e3". These are joined back into "1.5e3", which gives 1500.
            String numberString = Double.toString(st.nval);
            // the tokenizer splits an exponent (e.g. "e5") off the number; join it back on
            int ttype = st.nextToken();
            // The token after the number is already read here. When it is not a word, it becomes
            // the current token for the next pass of the loop.
            if (ttype == StreamTokenizer.TT_WORD)
            {
              numberString = new BigDecimal(numberString).toPlainString() + st.sval;
              st.nextToken();
            }

            // add number onto the row
            nextRow.add(Double.valueOf(numberString));
          }
          else
            throw new ParseException("error parsing value: expected numeric value, got " +
                    st.toString() +
                    " in file " + tableFile +
                    ", line " + st.lineno(), 0);
        } // while (line of numbers)
        // Blank and comment-only lines give empty rows and are skipped. The first data row fixes
        // the column count for all later rows.
        if (nextRow.size() > 0)
        {
          // check that all rows have the same number of columns
          if (nDataCols == null)
            nDataCols = nextRow.size();
          else if (nextRow.size() != nDataCols)
          {
            throw new ParseException("inconsistent number of data columns; expected " +
                    nDataCols +
                    ", found " + nextRow.size() + "; line " + st.lineno(), 0);
          }
          dataRows.add(nextRow);
        } // if there was data on the row
      } // while (bytes in file to read)
      // A file with no data rows gives a 0 x 0 table rather than an error.
      if (nDataCols == null)
        nDataCols = 0;
      dataMatrix = new double[dataRows.size()][nDataCols];
      for (int i = 0; i < dataRows.size(); i++)
      {
        List<Double> inputRow = dataRows.get(i);
        for (int j = 0; j < nDataCols; j++)
        {
          dataMatrix[i][j] = inputRow.get(j);
        }
      }
    } // try
  } // Constructor


  /**
   * Gets the number of data rows in the table.
   *
   * @return the number of data rows.
   */
  public int getNDataRows()
  {
    return this.dataMatrix.length;
  }

  /**
   * Gets the number of data columns in the table.
   *
   * @return the number of data columns. If there are no rows, 0 is returned.
   */
  public int getNDataCols()
  {
    int nDataCols = 0;
    if (this.getNDataRows() > 0)
      nDataCols = this.dataMatrix[0].length;
    return nDataCols;
  }

  /**
   * Gets a copy of the data table.
   *
   * @return the data table. If there are no rows in the table, an empty table is returned.
   */
  public double[][] getTable()
  {
    final int nDataRows = this.dataMatrix.length;
    double[][] table;
    if (nDataRows > 0)
    {
      final int nCols = this.dataMatrix[0].length;
      table = new double[nDataRows][nCols];
      for (int i = 0; i < nDataRows; i++)
      {
        for (int j = 0; j < nCols; j++)
        {
          table[i][j] = this.dataMatrix[i][j];
        }
      }
    }
    else
      table = new double[0][0];

    return table;
  } // getTable

  /**
   * Gets the data row specified as an array of double values.
   *
   * @param row the row to get data for.
   * @return the data for that row as an array of double values.
   * @throws IllegalArgumentException if the row is out of the bounds of the table.
   */
  public double[] getRow(final int row)
          throws IllegalArgumentException
  {
    // Only indices past the last row are checked here.
    if (row < this.dataMatrix.length)
    {
      final int nDataCols = this.dataMatrix[0].length;
      final double[] rowData = new double[nDataCols];
      for (int col = 0; col < nDataCols; col++)
        rowData[col] = this.dataMatrix[row][col];
      return rowData;
    }
    else
      throw new IllegalArgumentException("row " + row + " is out of the bounds of the data table");
  } // getRow()

  /**
   * Gets the data column specified as an array of double values.
   *
   * @param column the column to get data for.
   * @return the data for that column as an array of double values.
   * @throws IllegalArgumentException if the column is out of the bounds of the table.
   */
  public double[] getColumn(final int column)
          throws IllegalArgumentException
  {
    final int nDataRows = this.dataMatrix.length;
    // An empty table returns an empty array for any column index.
    if (nDataRows > 0)
    {
      if (column < this.dataMatrix[0].length)
      {
        double[] colData = new double[nDataRows];
        for (int row = 0; row < nDataRows; row++)
          colData[row] = this.dataMatrix[row][column];
        return colData;
      }
      else
        throw new IllegalArgumentException("column " + column + " is out of the bounds of the data table");
    }
    else
      return new double[0];
  } // getColumn()

  /**
   * Gets the data column specified as an array of float values.
   *
   * @param column the column to get data for.
   * @return the data for that column as an array of float values.
   * @throws IllegalArgumentException if the column is out of the bounds of the table.
   */
  public float[] getColumnAsFloat(final int column)
          throws IllegalArgumentException
  {
    final double[] colDataDouble = this.getColumn(column);
    final float[] colDataFloat = new float[colDataDouble.length];
    for (int i = 0; i < colDataDouble.length; i++)
    {
      // Narrowing to float can lose precision and can turn values outside the float range into
      // infinity.
      colDataFloat[i] = (float)colDataDouble[i];
    }
    return colDataFloat;
  } // getColumnAsFloat()

} // DataTableParser
