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
 * Reads text file with data in tabular form, one row on each line.
 * <p>
 * The data elements on a line must be separated by at least one whitespace
 * character, or a comma, or a semi-colon. Comments beginning with `#´ or `//´
 * may appear anywhere in the file, and will be ignored.
 */
public class DataTableParser
   {
   /**
    * The data read from the table.
    */
   double[][] dataMatrix;


   /**
    * Creates a new <code>DataTableParser</code> from a file.
    *
    * @param file the file to be read.
    * @throws java.io.FileNotFoundException if the file cannot be found, or does not exist, or is a directory.
    * @throws java.io.IOException           if the file cannot be read for some other reason.
    * @throws java.text.ParseException      if the file contents cannot be parsed as a data table.
    */
   @SuppressWarnings("boxing")
   public DataTableParser(final File file)
           throws IOException, ParseException
      {
      // try-with-resources closes the file even when a ParseException is thrown. Text is decoded
      // with the platform default charset.
      try (final Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file))))
         {
         final StreamTokenizer tokenizer = new StreamTokenizer(reader);
         // StreamTokenizer's number parsing does not handle exponents. For example "1.5e-3"
         // arrives as the number 1.5 followed by the word "e-3", which the loop below rejoins.
         tokenizer.parseNumbers(); // used in the code that follows
         // End-of-line tokens are what split the input into rows.
         tokenizer.eolIsSignificant(true); // used in the code that follows
         tokenizer.slashSlashComments(true);
         tokenizer.commentChar('#');
         // Commas and semicolons count as whitespace, so "1,2;3" gives three values and repeated
         // separators never create empty fields.
         tokenizer.whitespaceChars(',', ',');
         tokenizer.whitespaceChars(';', ';');

         List<List<Double>> dataRows = new LinkedList<List<Double>>();
         List<Double> dataRow = null;
         Integer nCols = null;
         // Each outer pass reads one line. Blank lines and comment-only lines produce empty rows
         // that are discarded.
         while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
            {
            dataRow = new LinkedList<Double>();
            // The token only advances inside the number branch, including the lookahead for an
            // exponent word. Any other non-EOL token throws rather than looping.
            while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF)
               {
               if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
                  {
                  // the token is a number
                  final double numVal = tokenizer.nval;
                  String dataStr = Double.toString(numVal);

                  // a word directly after a number (such as an exponent, e.g. "e-3") is joined into the numeric String
                  if (tokenizer.nextToken() == StreamTokenizer.TT_WORD)
                     {
                     dataStr = BigDecimal.valueOf(numVal).toPlainString() + tokenizer.sval;
                     tokenizer.nextToken(); // move one beyond the Word token
                     }
                  dataRow.add(Double.valueOf(dataStr));
                  }
               else if (tokenizer.ttype != StreamTokenizer.TT_EOL)
                  throw new ParseException("error parsing value: expected numeric value, got " +
                                                 tokenizer.toString() +
                                                 " in file " + file +
                                                 ", line " + tokenizer.lineno(), 0);
               } // while didn't read EOL or EOF
            // Empty rows are skipped and never set the expected column count.
            if (dataRow.size() > 0)
               // don't pay attention to empty rows
               {
               // The first non-empty row fixes the column count; any later row with a different
               // count fails with its line number.
               if (nCols == null)
                  nCols = dataRow.size();
               else if (dataRow.size() != nCols)
                  throw new ParseException("inconsistent number of data columns; expected " +
                                                 nCols + ", found " + dataRow.size() +
                                                 "; line " + tokenizer.lineno(), 0);

               // add the data row to the list of rows
               dataRows.add(dataRow);
               }
            } // while we didn't read EOF

         // A file with no data gives a 0 by 0 matrix rather than a null.
         if (nCols == null)
            nCols = 0;

         // build the matrix
         final int nRows = dataRows.size();
         this.dataMatrix = new double[nRows][nCols];
         for (int i = 0; i < nRows; i++)
            {
            dataRow = dataRows.get(i);
            for (int j = 0; j < nCols; j++)
               this.dataMatrix[i][j] = dataRow.get(j);
            } // for
         } // try
      } // constructor


   /**
    * Gets the number of rows read from the data file.
    *
    * @return the number of data rows.
    */
   public int getNDataRows()
      {
      return this.dataMatrix.length;
      } // method getNDataRows


   /**
    * Gets the number of columns read from the data file.
    *
    * @return the number of data columns.
    */
   public int getNDataCols()
      {
      // Guards the dataMatrix[0] access for an empty table.
      if (this.getNDataRows() > 0)
         return this.dataMatrix[0].length;
      else
         return 0;
      } // method getNDataCols


   /**
    * Gets the table of data read from the data file.
    *
    * @return an array representing the data table.
    */
   public double[][] getTable()
      {
      // Returns a copy, so changes by the caller do not affect the parsed table.
      final int nRows = this.dataMatrix.length;

      if (nRows > 0)
         {
         final int nCols = this.dataMatrix[0].length;
         double[][] table = new double[nRows][nCols];

         for (int i = 0; i < nRows; i++)
            for (int j = 0; j < nCols; j++)
               table[i][j] = this.dataMatrix[i][j];

         return table;
         }
      else
         {
         return new double[0][0];
         }
      } // method getTable


   /**
    * Gets a row from the data table read from the data file.
    *
    * @param row the requested row index.
    * @return the row as <code>double[].</code>
    * @throws IllegalArgumentException if <code>row</code> argument is outside the range of the table
    */
   public double[] getRow(final int row)
      {
      // An empty table fails this check for every row index, so it throws
      // IllegalArgumentException.
      if (row < this.dataMatrix.length)
         {
         final int nCols = this.dataMatrix[0].length;
         double[] dataRow = new double[nCols];

         for (int j = 0; j < nCols; j++)
            dataRow[j] = this.dataMatrix[row][j];

         return dataRow;
         }
      else
         throw new IllegalArgumentException("row " + row + " is out of the bounds of the data table");
      } // method getRow


   /**
    * Gets a column from the data table read from the data file.
    *
    * @param column the requested column index.
    * @return the column as <code>double[].</code>
    * @throws IllegalArgumentException if <code>column</code> argument is outside the range of the table
    */
   public double[] getColumn(final int column)
      {
      // get the number of rows
      final int nRows = this.dataMatrix.length;

      // With no rows, any column index returns an empty array instead of throwing.
      if (nRows > 0)
         // there are non-zero rows: get the number of columns
         {
         final int nCols = this.dataMatrix[0].length;
         if (column < nCols)
            {
            double[] dataColumn = new double[nRows];

            for (int i = 0; i < nRows; i++)
               dataColumn[i] = this.dataMatrix[i][column];

            return dataColumn;
            }
         else
            throw new IllegalArgumentException("column " + column + " is out of the bounds of the data table");
         }
      else
         // no rows: return a zero-element array
         return new double[0];
      } // method getColumn


   /**
    * Gets a column from the data table read from the data file.
    *
    * @param column the requested column index.
    * @return the column as <code>float[].</code>
    * @throws IllegalArgumentException if <code>column</code> argument is outside the range of the table
    */
   public float[] getColumnAsFloat(final int column)
      {
      final double[] doubleData = this.getColumn(column);
      final float[] floatData = new float[doubleData.length];

      // The narrowing cast rounds to float precision; magnitudes beyond the float range become
      // infinite.
      for (int i = 0; i < doubleData.length; i++)
         floatData[i] = (float) doubleData[i];

      return floatData;
      } // method getColumnAsFloat

   } // DataTableParser
