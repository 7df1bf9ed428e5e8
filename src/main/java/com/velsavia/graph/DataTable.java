package com.velsavia.graph;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * An "Excel-like" table of data.  This is used to store data to be graphed.
 * <p>
 * The graph axes are labeled as follows:
 * <ul>
 * <li>The x-axis is labeled {@code 1, ..., columnCount}.
 * <li>The y-axis is labeled with the values in the table.
 * </ul>
 */
public class DataTable {
  
  /** The colours for the different series */
  private final static Color[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.GRAY, Color.ORANGE, Color.YELLOW, Color.PINK};
  
  /** The line styles for the different series */
  private final static BasicStroke[] STROKES = {
    new BasicStroke(1.0f * UIScaling.getUIScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {100.0f, (float)0.0}, (float)0.0),
    new BasicStroke(1.0f * UIScaling.getUIScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {5*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE}, (float)0.0),
    new BasicStroke(1.0f * UIScaling.getUIScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {25*UIScaling.UI_SCALE, 10*UIScaling.UI_SCALE}, (float)0.0),
    new BasicStroke(1.0f * UIScaling.getUIScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {20*UIScaling.UI_SCALE, 5*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE, 5}, 0.0f),
    new BasicStroke(1.0f * UIScaling.getUIScale(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {20*UIScaling.UI_SCALE, 5*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE, 3*UIScaling.UI_SCALE}, 0.0f)
  };
    
  /** The minimum width of a column in the table */
  private final static int MIN_COLUMN_WIDTH = 7;
         
  /** The number of columns (excluding row labels) */
  private int columnCount;
  
  /** The title for the table */
  private String title;
  
  /** The title for the row labels, if any */
  private String rowHeading;
  
  /** The names of the columns. */
  private String[] columnNames;
  
  /** the list of rows */
  List<DataRow> rows = new LinkedList<DataRow>();
  
  /** the format of the data */
  private DecimalFormat[] formats;

  /**
   * Creates a new instance of this class for the specified column names.
   *
   * @param heading the title for the table
   * @param rowHeading the title for the row labels, if any
   * @param columnNames the names of the columns.
   * @param format the format to use when adding values to the table.
   */
  public DataTable(final String heading, final String rowHeading, final String[] columnNames, final DecimalFormat format) {
    // One format object is shared by every column. The column count comes from columnNames.length.
    final DecimalFormat[] formats = new DecimalFormat[columnNames.length];
          Arrays.fill(formats, format);
          setup(heading, rowHeading, columnNames, formats);
  } // constructor()
  
  
  /**
   * Creates a new instance of this class for the specified column names.
   *
   * @param heading the title for the table
   * @param rowHeading the title for the row labels, if any
   * @param columnNames the names of the columns.
   * @param formats the formats to use when adding values to the table.
   */
  public DataTable(final String heading, final String rowHeading, final String[] columnNames, final DecimalFormat[] formats) {
          // formats needs at least as many entries as columnNames, because setup indexes it by
          // column.
          setup(heading, rowHeading, columnNames, formats);
  } // constructor()

  /**
   * Sets up the table.
   *
   * @param heading the title for the table
   * @param rowHeading the title for the row labels, if any
   * @param columnNames the names of the columns.
   * @param formats the formats to use when adding values to the table.
   */
  private void setup(final String heading, final String rowHeading, final String[] columnNames, final DecimalFormat[] formats) {
    this.title = heading;
    this.rowHeading = rowHeading;
          
    // create the empty columns
    this.columnCount = columnNames.length;
    // The arrays are copied, so later changes to the caller's arrays do not affect the table. The
    // DecimalFormat objects themselves are shared by reference.
    this.columnNames = new String[this.columnCount];
    this.formats = new DecimalFormat[this.columnCount];
    for (int i = 0; i < this.columnCount; i++) {
      this.columnNames[i] = columnNames[i];
      this.formats[i] = formats[i];
    }
  } // setup()
  

  /**
   * Gets the number of columns (excluding the row labels).
   */
  public int getColumnCount() {
    return this.columnCount;
  } // DataTable.getColumnCount()

  /**
   * Gets the number of rows.
   */
  public int getRowCount() {
    return this.rows.size();
  } // DataTable.getRowCount()


  /**
   * Gets the label for the row.
   *
   * @param i the zero-offset index of the row.
   *
   * @return the label for the row.
   */
  public String getRowLabel(final int i) {
    // rows is a LinkedList, so get(i) walks the list. Loops that index every row therefore cost
    // time quadratic in the row count.
    return this.rows.get(i).label;
  } // DataTable.getRowLabel()

  /**
   * Gets a copy of the values in a row.
   *
   * @param i the zero-offset index of the row
   *
   * @return a copy of the values in the row
   */
  public double[] getRowValues(final int i) {
    // A copy is returned so callers cannot alter the stored row.
    return Arrays.copyOf(this.rows.get(i).values, this.rows.get(i).values.length);
  } // DataTable.getRowValues()
  
  /**
   * Gets the bounds of the data in the table.
   *
   * @return the bounds of the data in the table
   */
  public DataBounds getBounds() {     
    // initialize the candidate bounds   
    double xmax = (double)this.columnCount;
    // With no rows these stay at positive and negative infinity, and the bounds are returned that
    // way.
    double ymin = Double.POSITIVE_INFINITY;
    double ymax = Double.NEGATIVE_INFINITY;
    
    final int rowCount = this.rows.size();
    for (int r = 0; r < rowCount; r++) {
      final ValueRange bnds = this.rows.get(r).getRange();
      if (bnds.getMin() < ymin)
        ymin = bnds.getMin();
      if (bnds.getMax() > ymax)
        ymax = bnds.getMax();
    } // for
    
    // x runs from 1 to columnCount because columns are plotted at positions 1, 2, and so on.
    return new DataBounds((double)1, xmax, ymin, ymax);    
  } // DataTable.getBounds() 
  
  /**
   * Returns a data table containing the minimum value in each column for this one.
   *
   * @param title the title for the new table
   *
   * @return a single row data table containing the minimums of the columns.
   */
  public DataTable minimumTable(String title) {
    final double[] minimums = new double[this.columnCount];
    // Every column of an empty table yields positive infinity. NaN entries never pass the
    // comparison, so they are never chosen.
    Arrays.fill(minimums, Double.POSITIVE_INFINITY);

    for (int i = 0; i < this.getRowCount(); i++) {
      final double[] rowData = this.getRowValues(i);
      for (int j = 0; j < this.columnCount; j++) {
        if (rowData[j] < minimums[j])
          minimums[j] = rowData[j];
      }
    }

    // copy the columns, using the passed heading
    final DataTable minTable = new DataTable(title, "", this.columnNames, this.formats);
    minTable.addRow("", minimums);

    return minTable;
  } // DataTable.minimumTable()

  /**
   * Returns a data table containing the maximum value in each column for this one.
   *
   * @param title the title for the new table
   *
   * @return a single row data table containing the maximums of the columns.
   */
  public DataTable maximumTable(String title) {
    final double[] maximums = new double[this.columnCount];
    // Every column of an empty table yields negative infinity. NaN entries are never chosen.
    Arrays.fill(maximums, Double.NEGATIVE_INFINITY);

    for (int i = 0; i < this.getRowCount(); i++) {
      final double[] rowData = this.getRowValues(i);
      for (int j = 0; j < this.columnCount; j++) {
        if (rowData[j] > maximums[j])
          maximums[j] = rowData[j];
      }
    }

    // copy the columns, using the passed heading
    final DataTable maxTable = new DataTable(title, "", this.columnNames, this.formats);
    maxTable.addRow("", maximums);

    return maxTable;
  } // DataTable.maximumTable()

  /**
   * Return a transposed data table. This exchanges the rows for the columns
   * of this data table.
   * <p>
   * For the new table:
   * <ul>
   *   <li>the heading is the same as for the current data table
   *   <li>the column headings are the same as the row labels in the current data table
   *   <li>the row labels are the same as the column headings the current data table
   * </ul>
   * It is assumed that the formats are the same for each column, so the format of the
   * first column is used when creating the transposed table.
   *
   * @return a transposed data table.
   */
  public DataTable transpose() {
    // Row labels become column names, so a null row label gives a null column name.
    final String[] columnNames = new String[this.getRowCount()];
    for (int i = 0; i < this.getRowCount(); i++)
      columnNames[i] = this.rows.get(i).label;

    // This reads formats[0], so the table must have at least one column.
    final DataTable transposed = new DataTable(this.title, this.rowHeading, columnNames, this.formats[0]);
    // One array is reused for every new row. This works because DataRow copies the values it is
    // given.
    final double[] newRow = new double[this.getRowCount()];
    for (int column = 0; column < this.columnCount; column++) {
      for (int row = 0; row < this.getRowCount(); row++)
        newRow[row] = this.rows.get(row).values[column];
      // The row index becomes the x position and the column name becomes the row label.
      transposed.addRow(this.columnNames[column], newRow);
    } // for

    return transposed;

  } // DataTable.transpose()

  
  /**
   * Adds a row to the table.
   * <p>
   * The row colour will be selected from a pre-defined palette, and the
   * line style will be selected from a set of default patterns.
   *
   * @param label label for the row, which must not be null
   * @param values a list of values for the row.  This must equal the number
   *  of columns in the table.
   *
   * @return  the number of rows in the table
   */
  public int addRow(final String label, final float[] values) {
    // pick a row colour
    final Color rowColor = COLORS[this.rows.size() % COLORS.length];

    // pick a row style
    int bigIndex = this.rows.size() / COLORS.length;
    // This loop has the same effect as bigIndex % STROKES.length.
    while (bigIndex >= STROKES.length)  // wrap round
      bigIndex -= STROKES.length;
    final BasicStroke rowStroke = STROKES[bigIndex];

    // The overload that takes a colour and stroke converts the floats to doubles before the row is
    // stored.
    return this.addRow(label, values, rowColor, rowStroke);
  } // DataTable.addRow()

  /**
   * Adds a row to the table.
   *
   * @param label label for the row, which must not be null
   * @param values a list of values for the row.  This must equal the number
   *  of columns in the table.
   * @param rowColor the requested row colour
   * @param rowStroke the requested row line style.
   *
   * @return the number of rows in the table
   */
  public int addRow(final String label, final float[] values, final Color rowColor, final Stroke rowStroke) {
    // convert the array of floats to an array of doubles
    double[] dvals = new double[values.length];
    // Widening from float to double is exact, so no precision is lost.
    for (int i = 0; i < values.length; i++)
      dvals[i] = (double)values[i];

    return this.addRow(label, dvals, rowColor, rowStroke);
  } // DataTable.addRow()

  /**
   * Adds a row to the table.
   * <p>
   * The row colour will be selected from a pre-defined palette, and the
   * line style will be selected from a set of default patterns.
   *
   * @param label label for the row, which must not be null
   * @param values a list of values for the row.  This must equal the number
   *  of columns in the table.
   *
   * @return  the number of rows in the table
   */
  public int addRow(final String label, final double[] values) {
    // pick a row colour
    final Color rowColor = COLORS[this.rows.size() % COLORS.length];

    // pick a row style
    int bigIndex = this.rows.size() / COLORS.length;
    while (bigIndex >= STROKES.length)  // wrap round
      bigIndex -= STROKES.length;
    final BasicStroke rowStroke = STROKES[bigIndex];

    return this.addRow(label, values, rowColor, rowStroke);
  } // DataTable.addRow()

  /**
   * Adds a row to the table.
   *
   * @param label label for the row, which can be null or an empty string
   * @param values a list of values for the row.  This must equal the number
   *  of columns in the table.
   * @param rowColor the requested row color
   * @param rowStroke the requested row line style.
   *
   * @return the number of rows in the table
   */
  public int addRow(final String label, final double[] values, final Color rowColor, final Stroke rowStroke) 
                                                                         throws IllegalArgumentException {
    // A null values array throws NullPointerException before this length check can run.
    if (values.length != this.columnCount)
      throw new IllegalArgumentException("number of values in the row (" + values.length +
                                                                      ") does not match the number of columns in the table (" +
                                                                      this.columnCount + ")");
    // DataRow copies values, so the caller may reuse or change the array afterwards.
    this.rows.add(new DataRow(label, values, rowColor, rowStroke));
    // The returned count is also the 1-based position of the new row.
    return this.rows.size();
  } // add()

  
  /**
   * Paints the data table, assuming that the user scaling matches the data scaling.
   *
   * @param g2d the graphics context
   * @param canvasDimension the dimension of the painting area
   * @param leftOffset the x coordinate of the left of the painting area
   * @param topOffset the y coordinate of the top of the painting area
   * @param width the width of the painting area
   * @param height the height of the painting area
   * @param userMinX the minimum x value
   * @param userMaxX the maximum x value
   * @param userMinY the minimum y value
   * @param userMaxY the maximum y value
   * @param color the colour to use for type
   */
  void paint(final Graphics2D g2d, 
             final Dimension canvasDimension, 
             final int leftOffset,  
             final int topOffset, 
             final int width,
             final int height, 
             final double userMinX, 
             final double userMaxX, 
             final double userMinY, 
             final double userMaxY,
             final Color color) {
    // Every series is scaled to the bounds of the whole table, so all rows share one scale.
    DataBounds bounds = this.getBounds();
    for (DataRow row : this.rows) {
      // A new series is built on each paint call, with x running from 1 to columnCount.
      LineSeries series = new LineSeries(1, this.columnCount, row.values, formats);
      series.setStroke(row.stroke);
      // Blank or whitespace-only labels are not set, so they do not appear on the graph.
      if (row.label != null && row.label.trim().length() > 0)
        series.setLabel(row.label);
      series.paint(g2d, canvasDimension, leftOffset, topOffset, width, height, bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY(), color);
    }
  } // DataTable.paint()

  /**
   * Gets the title for the data table.
   *
   * @return the title of the data table
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * Prints the table to the specified stream, with a preceding indent.
   * Attempts to align the columns in neat columns if possible using the
   * register {@link TableSeparator}.
   *
   * @param stream the output stream
   * @param indent a string to preceed each line, for example "   ".
   */
  public void print(final PrintStream stream, final String indent) {
    // The separator is read from preferences on every call, so a changed preference applies to the
    // next print.
    final String separator = TableSeparator.getPreferred().separator;

    if (this.title != null)
      stream.println(indent + this.title);

    // work out the longest label
    int longestLabel = 0;
    // If there is no heading and every row label is null or empty, longestLabel stays 0 and the
    // label column is left out entirely.
    if (this.rowHeading != null && this.rowHeading.length() > longestLabel)
      longestLabel = this.rowHeading.length();
    for (DataRow row : this.rows) {
      if (row.label != null && row.label.length() > longestLabel)
        longestLabel = row.label.length();
    }

    // work out the widest column
    int widestColumn = MIN_COLUMN_WIDTH;
    // The column width is the longest name or 7, whichever is larger. Longer formatted values are
    // printed unpadded, so their column can shift.
    for (String name : this.columnNames) {
      if (name != null && name.length() > widestColumn)
        widestColumn = name.length();
    }

    // print out the heading
    stream.print(indent);
    if (longestLabel > 0) {
      // Labels are left-aligned by padding on the right, while headings and values are
      // right-aligned.
      this.printPadded(stream, this.rowHeading, longestLabel, true);
      stream.print(separator);
    }
    for (int column = 0; column < this.columnCount; column++) {
      if (column > 0)
        stream.print(separator);
      this.printPadded(stream, this.columnNames[column], widestColumn, false);
    } // for
    stream.println();

    // print out the rows
    for (DataRow row : this.rows) {
      stream.print(indent);
      if (longestLabel > 0) {
        this.printPadded(stream, row.label, longestLabel, true);
        stream.print(separator);
      }
      for (int column = 0; column < this.columnCount; column++) {
        if (column > 0)
          stream.print(separator);
        // Each column uses its own format. Several columns may share the same format object.
        final String s = this.formats[column].format(row.values[column]);
        this.printPadded(stream, s, widestColumn, false);
      }
      stream.println();
    }
  } // print()

  /**
   * Gets a list of line series from the data table for plotting on through the "column" axis.
   * The line series will use the column name (which may be null or empty) as the label.
   *
   * @param addLabel if true, add labels to the series.
   *
   * @return a list of line series for plotting
   */
  public List<LineSeries> toSeries(final boolean addLabel) {
    final List<LineSeries> returnSeries = new ArrayList<LineSeries>(this.columnCount);

    // set up the x values, which are just 1 to the number of rows
    final int rowCount = this.getRowCount();
    // Rows are plotted at x = 1 to rowCount.
    int[] xValues = new int[rowCount];
    for (int row = 0; row < rowCount; row++)
      xValues[row] = row+1;

    // now set each series to plot the columns of the data table
    double[] yValues = new double[rowCount];
    // Each column becomes one series, coloured and styled by its column index rather than by any
    // row's colour.
    for (int column = 0; column < this.columnCount; column++) {
      // populate the y values
      for (int row = 0; row < rowCount; row++)
        yValues[row] = this.rows.get(row).values[column];

      // now create the line series
      LineSeries series = new LineSeries(xValues, yValues, this.formats[column]);

      // pick a row colour
      Color rowColor = COLORS[column% COLORS.length];

      // pick a row style
      int bigIndex = column / COLORS.length;
      // Same wrap as in addRow: colours change every column and the stroke advances once every 10
      // columns.
      while (bigIndex >= STROKES.length)  // wrap round
        bigIndex -= STROKES.length;
      BasicStroke rowStroke = STROKES[bigIndex];

      series.setDrawSymbols(false);
      series.setDrawLines(true);
      series.setColor(rowColor);
      series.setStroke(rowStroke);
      // Labels are set untrimmed here, unlike toRowSeries, which trims them.
      if (addLabel && this.columnNames[column] != null && this.columnNames[column].trim().length() > 0)
        series.setLabel(this.columnNames[column]);
      returnSeries.add(series);
    }

    return returnSeries;
  } // DataTable.toSeries()

  /**
   * Returns a list of Line Series from the data table for plotting on through the "row" axis.
   * The line series will use the row labels (which may be null or empty) as the labels.
   *
   * @param addLabels if true, add labels to the series.
   *
   * @return a list of line series for plotting
   */
  public List<LineSeries> toRowSeries(final boolean addLabels) {
    final List<LineSeries> returnSeries = new ArrayList<LineSeries>(this.rows.size());

    // set up the x values, which will be the column numbers (1 upwards)
    int[] xVals = new int[this.columnCount];
    for (int column = 0; column < this.columnCount; column++)
      xVals[column] = column+1;

    // now set each series to plot the rows of the data table in succession
    for (DataRow row : this.rows) {
      // The x values are column positions 1 to columnCount.
      LineSeries rowSeries = new LineSeries(xVals, row.values, this.formats); // NB an array of formats, unlike the other toSeries method

      // configure the row series
      rowSeries.setDrawSymbols(false);
      rowSeries.setDrawLines(true);
      // Each series keeps the colour and stroke chosen when its row was added.
      rowSeries.setColor(row.color);
      rowSeries.setStroke(row.stroke);

      if (addLabels && row.label != null && row.label.trim().length() > 0)
        rowSeries.setLabel(row.label.trim());
      returnSeries.add(rowSeries);
    }

    return returnSeries;
  } // DataTable.toRowSeries()

  /**
   * The maximum number of columns per PDF table.
   */
  private static final int MAX_COLUMNS_PER_TABLE = 9;

  /**
   * Gets a list of PDF tables based on this one.
   * If there are too many columns to fit on one page, several tables will be created. However, there will still be
   * at least one column per table, so if there are several hundred columns, each in a separate table, then there
   * will sadly be a lot of tables.
   *
   * @param pointsPerMM The number of PostScript points per mm for a PDF document.
   * @param headingFont the font to use for headings.
   * @param bodyFont the font to use for body text.
   *
   * @return a list of PDF tables based on this one.
   */
  public List<PdfPTable> toPdfTables(final float pointsPerMM, final Font headingFont, final Font bodyFont) {
    // A label column is added when the row heading or any row label is non-blank.
    boolean hasLabel = this.hasAnyLabel();
    int firstColumn = 0;
    int labelColumns = 0;
    if (hasLabel)
      labelColumns = 1;
    List<PdfPTable> returnList = new LinkedList<PdfPTable>();
    // Columns are split into chunks of at most 9. For example, 20 columns give tables of 9, 9 and
    // 2 columns. With no columns, an empty list is returned.
    while(firstColumn < this.columnCount) {
      int columnsThisTable = this.columnCount - firstColumn;
      if (columnsThisTable > MAX_COLUMNS_PER_TABLE)
        columnsThisTable = MAX_COLUMNS_PER_TABLE;
      PdfPTable pdfTable = new PdfPTable(columnsThisTable + labelColumns);
      // Only the first table carries the title.
      if (firstColumn == 0) { // true for first table
        // add the title
        PdfPCell titleCell = new PdfPCell(new Paragraph(pointsPerMM, this.title, headingFont));
        titleCell.setGrayFill(0.9f);
        // The title spans every column, including the label column.
        titleCell.setColspan(columnsThisTable + labelColumns);
        pdfTable.addCell(titleCell);
      }
      if (hasLabel) {
        PdfPCell headingCell;
        if (this.rowHeading != null)
          headingCell = new PdfPCell(new Paragraph(pointsPerMM, this.rowHeading, headingFont));
        else
          headingCell = new PdfPCell(new Paragraph(pointsPerMM, "", headingFont));
        headingCell.setGrayFill(0.95f);
        pdfTable.addCell(headingCell);
      }

      // column headings
      java.awt.Font jFont = new java.awt.Font(headingFont.getFamilyname(), Font.NORMAL, 12);
      // AWT font metrics at 12 points give an approximate width for each heading word, in the same
      // units as the label width.
      FontMetrics fontMetrics = new Canvas().getFontMetrics(jFont);
      float[] columnWidths = new float[columnsThisTable + labelColumns];
      if (labelColumns == 1) {
        if (this.rowHeading != null)
          columnWidths[0] = (float) fontMetrics.stringWidth(this.rowHeading) + pointsPerMM; // get minimum of first column
        for (DataRow row : this.rows) {
          if (row.label != null && (float) fontMetrics.stringWidth(row.label) + pointsPerMM > columnWidths[0])
            columnWidths[0] = (float) fontMetrics.stringWidth(row.label) + pointsPerMM;
        }
      }

      for (int column = firstColumn; column < firstColumn + columnsThisTable; column++) {
        PdfPCell h = new PdfPCell(new Paragraph(pointsPerMM, this.columnNames[column], headingFont));
        h.setGrayFill(0.95f);
        pdfTable.addCell(h);

        // calculate the width of this PDF column (+ margin) from the widest width of the words in this column heading
        String[] allWords = this.columnNames[column] == null ? new String[0] : this.columnNames[column].split(" ");
        for (String thisWord : allWords) {
          float wordWidth = (float) fontMetrics.stringWidth(thisWord) + pointsPerMM;
          // This maps a source column to its slot in the current table. With firstColumn 9, column
          // 11 and one label column, the slot is 11 - 9 + 1 = 3.
          if (wordWidth > columnWidths[column-firstColumn+labelColumns])
            columnWidths[column-firstColumn+labelColumns] = wordWidth;
        }
      }
      try {
        // The widths are relative. The array length always matches the table's column count, so
        // the exception is not expected.
        pdfTable.setWidths(columnWidths); // must set default column widths
      }
      catch (DocumentException e) {
        assert false : e.getMessage();
      }

      // now do the data cells
      for (DataRow row : this.rows) {
        // The label cell is repeated in every chunk so each table can be read on its own.
        if (hasLabel) {
          PdfPCell rowLabelCell = new PdfPCell(new Paragraph(pointsPerMM, row.label, headingFont));
          rowLabelCell.setGrayFill(0.95f);
          pdfTable.addCell(rowLabelCell);
        }
        for (int column = firstColumn; column < firstColumn + columnsThisTable; column++) {
          // Zero leading uses the font's default line spacing for data cells.
          PdfPCell c = new PdfPCell(new Paragraph(0.0f /* leading */, this.formats[column].format(row.values[column]), bodyFont));
          pdfTable.addCell(c);
        }
      }

      // all done, add this table to the list
      returnList.add(pdfTable);

      // move on to the next block of columns
      firstColumn += columnsThisTable;
    } // while()

    return returnList;
  } // DataTable.toPdfTables()

  /**
   * Checks if the table has any row labels.
   *
   * @return true if the table has any row labels.
   */
  private boolean hasAnyLabel() {
    // A heading or label made only of whitespace does not count.
    if (this.rowHeading != null && this.rowHeading.trim().length() > 0)
      return true;
    for (DataRow row: this.rows) {
      if (row.label != null && row.label.trim().length() > 0)
        return true;
    }

    return false;
  } // DataTable.hasAnyLabel()

  /**
   * Print a string, padded out on the left or right with spaces, to the specified width.
   *
   * @param stream the output stream
   * @param str the string to print
   * @param width the width to which the string should be padded.
   * @param onRight if true, pad on the right; if false, pad on the left.
   */
  private void printPadded(final PrintStream stream, String str, final int width, final boolean onRight) {
    // A null string prints as blank padding. Trimming happens before the padding is measured.
    if (str == null)
      str = "";
    str = str.trim();
    // If the string is longer than width, spaces is negative and the string is printed in full
    // without padding.
    final int spaces = width - str.length();
    if (onRight) { // pad after
      stream.print(str);
      for (int i = 0; i < spaces; i++) {
        stream.print(" ");
      }
    }
    else { // pad before
      for (int i = 0; i < spaces; i++) {
         stream.print(" ");
      }
      stream.print(str);
    }
  }

} // DataTable class
