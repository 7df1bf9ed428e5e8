package com.velsavia.graph;

import java.awt.Color;
import java.awt.Stroke;

/**
 * A row of numbers on a graph.
 */
class DataRow {

  /** the label for the row */
  final String label;

  /** the values in the row */
  final double[] values;

  /** the colour of the row in the graph */
  final Color color;

  /** the line style of the row in the graph */
  final Stroke stroke;

  /** the value range of the row */
  final ValueRange range;

  /**
   * Constructor.
   *
   * @param  label label for the row, which can be null or an
   * empty string
   * @param values the values to add to the row
   * @param rowColor the row color
   * @param rowStroke the row line style
   */
  DataRow(final String label, final double[] values, final Color rowColor, final Stroke rowStroke) {
    this.label = label;

    // find the y range
    double ymin = Double.POSITIVE_INFINITY;
    double ymax = Double.NEGATIVE_INFINITY;
    final int valuesLength = values.length;

    // The values are copied, so callers such as transpose can reuse one array for several rows.
    this.values = new double[valuesLength];
    for (int i = 0; i < valuesLength; i++) {
      this.values[i] = values[i];
      if (values[i] < ymin)
        ymin = values[i];
      if (values[i] > ymax)
        ymax = values[i];
    }

    this.color = rowColor;

    this.stroke = rowStroke;

    // An empty row gives a range from positive infinity to negative infinity. NaN values never win
    // a comparison, so they are left out of the range.
    this.range = new ValueRange(ymin, ymax);
  }

  /**
   * Gets the range of values in the row.
   *
   * @return the range of values in the row.
   */
  ValueRange getRange() { return this.range; }
  
} // DataRow class
