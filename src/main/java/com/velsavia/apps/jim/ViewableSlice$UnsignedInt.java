package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.List;

/**
 * Slice represented by an unsigned int array.
 */
class ViewableSlice$UnsignedInt extends ViewableSlice
{
  /**
   * Constructor.
   *
   * @param parentImage       the ViewableImage parent of this ViewableSlice.
   * @param pixels            the pixels that make up the slice. The size of this array must be >= size + width * height
   * @param colourMapping     the colour mapping.
   * @param width             the image width.
   * @param height            the image height.
   * @param size              the position of this slice in the pixels array. Each slice is contiguous in the pixels array.
   * @param hasAlpha          passed to the superclass.
   * @param mainDisplayParent the main display that is displaying the slice.
   */
  public ViewableSlice$UnsignedInt(final ViewableImage parentImage,
                                   final int[] pixels,
                                   final ColourMapping colourMapping,
                                   final int width,
                                   final int height,
                                   final int size,
                                   final boolean hasAlpha,
                                   final MasterMainDisplayFrame mainDisplayParent)
  {
    super(parentImage, pixels, PixelDataType.UINT, width, height, size, colourMapping, hasAlpha, mainDisplayParent);
  }

  /**
   * Coordinates outside the slice read as zero. The complex mode is ignored for unsigned data.
   */
  @Override
  public double getPixelValue(final int column,
                              final int row,
                              final ComplexMode complexMode)
  {
    if (column >= 0 && column < this.width && row >= 0 && row < this.height)
    {
      final int[] slicePixels = (int[])this.pixels;
      final int pixelOffset = this.size + (row * this.width) + column;
      // Widening to long before masking gives the unsigned value, so a stored -1 reads as
      // 4294967295. A double holds every such value exactly.
      return (long)slicePixels[pixelOffset] & 0xffffffffL;
    }
    else // out of range
      return 0.0D;
  }

  /**
   * Gets the pixel value at (x, y) in this image.
   *
   * @param x 0-offset x coordinate (left-right) in range [0, width).
   * @param y 0-offset y coordinate (top-bottom) in range [0, height).
   * @return the pixel value, or null if (x, y) is outside the image.
   */
  public Long pixelLong(final int x,
                        final int y)
  {
    if (x >= 0 && x < this.width
            && y >= 0 && y < this.height)
    {
      final int[] slicePixels = (int[])this.pixels;
      final int pixelOffset = this.size + (y * this.width) + x;
      // The value is returned as a Long because the unsigned range exceeds Integer. putPixels
      // expects a Long back.
      return (long)slicePixels[pixelOffset] & 0xffffffffL;
    }
    else // out of range
      return null;
  }

  @Override
  public void putPixels(final Object value, final int column, final int row)
  {
    if (column >= 0 && column < this.width && row >= 0 && row < this.height)
    {
      final int[] slicePixels = (int[])this.pixels;
      final int pixelOffset = this.size + (row * this.width) + column;
      // The value must be a Long or the cast throws. Only its low 32 bits are kept, so 4294967296
      // stores as 0.
      slicePixels[pixelOffset] = (int)((Long)value & 0xffffffffL);
      this.invalidateCaches();
    }
  }

  /**
   * Apply a list of {@link Pixel} values to this {@link ViewableSlice}.
   *
   * @param pixelList       the list of {@link Pixel}s to be added.
   * @param invalidateCache if true, the cache(s) will be invalidated. If false, only the current image cache will be cleared.
   */
  @Override
  public void applyPixelEdits(final List<Pixel> pixelList,
                              final boolean invalidateCache)
  {
    // Edits outside the slice are skipped. The caches are refreshed once after the loop.
    for (Pixel pixel : pixelList)
    {
      if (pixel.column >= 0 && pixel.column < this.width
              && pixel.row >= 0 && pixel.row < this.height)
      {
        final int[] slicePixels = (int[])this.pixels;
        final int pixelOffset = this.size + (pixel.row * this.width) + pixel.column;
        slicePixels[pixelOffset] = (int)((Long)pixel.value & 0xffffffffL);
      }
    }
    if (invalidateCache)
      this.invalidateCaches();
    else
      this.clearImageCache();
  }

  /**
   * Returns a horizontal or vertical line of data.
   *
   * @param orientation        if 0, the line runs along row x starting at column y. If 1, the line runs down column x starting at row y.
   * @param x                  the 0-offset row (orientation 0) or column (orientation 1) of the line.
   * @param y                  the 0-offset starting column (orientation 0) or starting row (orientation 1).
   * @param rowWidthOrLengthMm the number of values to return.
   * @param complexMode        not used for this pixel data type.
   */
  @Override
  public double[] getValuesInRegion(final int orientation,
                                    final int x,
                                    final int y,
                                    final int rowWidthOrLengthMm,
                                    final ComplexMode complexMode)
  {
    final double[] rowData = new double[rowWidthOrLengthMm];
    final int[] slicePixels = (int[])this.pixels;

    int pixelOffset;
    switch (orientation)
    {
      // Here x is the row and y the starting column. With width 10 and size 0, x = 2 and y = 3
      // start at index 23.
      case 0:
        // contiguous pixels along a row
        pixelOffset = this.size + (x * this.width) + y;
        for (int i = pixelOffset; i < pixelOffset + rowWidthOrLengthMm; i++)
          rowData[i - pixelOffset] = (double)((long)slicePixels[i] & 0xffffffffL);
        break;

      case 1:
        // step down a column
        pixelOffset = this.size + (y * this.width) + x;
        for (int i = 0; i < rowWidthOrLengthMm; i++)
        {
          rowData[i] = (double)((long)slicePixels[pixelOffset] & 0xffffffffL);
          // Adding width moves to the same column on the next row.
          pixelOffset += this.width;
        }
        break;

      // Any other orientation returns an array of zeros.
      default:
        break;

    } // switch

    return rowData;
  }

  @Override
  public synchronized void restorePixels(final Object pixels)
  {
    final int[] srcPixels = (int[])pixels;
    final int[] slicePixels = (int[])this.pixels;
    final int lastPixelPlus1 = width * height;
    // The source holds only this slice from index 0, with at least width * height values. The
    // target starts at offset size.
    for (int i = 0; i < lastPixelPlus1; i++)
      slicePixels[size + i] = srcPixels[i];
    this.invalidateCaches();
  }

  @Override
  public synchronized void invalidate()
  {
    final int[] slicePixels = (int[])this.pixels;
    // With no mask there is nothing to apply, and the superclass invalidate is skipped.
    if (this.mask == null)
      return;

    // zero the pixels outside the mask
    final int maskLength = mask.size();
    // Mask bits are indexed from this slice's first pixel. Pixels whose bit is clear become zero,
    // and the mask is then discarded.
    for (int i = 0; i < maskLength; i++)
      if (!this.mask.get(i))
        slicePixels[i + this.size] = 0;

    this.mask = null;

    // invalidate any render of this slice
    this.invalidateCaches();

    super.invalidate();
  }

  @Override
  public Object getRawPixel(final int column,
                            final int row)
  {
    // This returns a Long, or null outside the slice.
    return this.pixelLong(column, row);
  }
} // class ViewableSlice.UnsignedInt
