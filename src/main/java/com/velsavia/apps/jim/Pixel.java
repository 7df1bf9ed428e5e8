package com.velsavia.apps.jim;

/**
 * This is a convenience class which is used to store a pixel value at a particular location.
 */
class Pixel implements Comparable
{
  /**
   * The pixel value
   */
  final Object value;
  /**
   * The column for the pixel
   */
  final int column;
  /**
   * The row for the pixel
   */
  final int row;
  /**
   * The slice for the pixel
   */
  final int slice;

  /**
   * Constructor.
   * @param value the pixel value
   * @param column the column number of the pixel
   * @param row the row number of the pixel
   * @param slice the slice number of the pixel
   */
  Pixel(Object value, int column, int row, int slice)
  {
    this.value = value;
    this.column = column;
    this.row = row;
    this.slice = slice;
  }

  /**
   * Compares two <code>Pixel</code>s for equality: they are equal if their
   * locations are the same.
   */
  public boolean equals(Object o)
  {
    return this.compareTo(o) == 0;
  }

  /**
   * Compares this pixel with another pixel - required for <code>Comparable</code>.
   */
  public int compareTo(Object o)
  {
    // Anything that is not a Pixel, including null, compares as 1, so equals returns false for it.
    if (o instanceof Pixel)
    {
      Pixel other = (Pixel)o;
      // Ordering is by slice, then row, then column; the value takes no part in ordering or
      // equality, so two Pixels at one location with different values are equal.
      if (this.slice != other.slice)
        return this.slice - other.slice;
      else if (this.row != other.row)
        return this.row - other.row;
      else if (this.column != other.column)
        return this.column - other.column;
      else
        return 0;
    }
    else
      return 1;
  }

  /**
   * Override hashCode, because equals has changed: two Pixel objects are equal if their compareTo returns zero.
   */
  public int hashCode()
  {
    // The result depends only on the location, matching equals; the value takes no part.
    return ((slice * 31) + row) * 31 + column;
  }

  /**
   * Provides a printable representation of the Pixel.
   */
  public String toString()
  {
    return "Pixel at " + column + "," + row + "," + slice + " value=" + value;
  }
}
