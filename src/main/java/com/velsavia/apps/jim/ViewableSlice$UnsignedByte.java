package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.List;

/**
 * Slice represented by an unsigned byte array.
 */
class ViewableSlice$UnsignedByte extends ViewableSlice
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
  public ViewableSlice$UnsignedByte(final ViewableImage parentImage,
                                    final byte[] pixels,
                                    final ColourMapping colourMapping,
                                    final int width,
                                    final int height,
                                    final int size,
                                    final boolean hasAlpha,
                                    final MasterMainDisplayFrame mainDisplayParent)
  {
    super(parentImage,
          pixels,
          PixelDataType.UBYTE,
          width,
          height,
          size,
          colourMapping,
          hasAlpha,
          mainDisplayParent);
  }

  /**
   * Coordinates outside the slice read as zero instead of throwing. The complex mode is ignored
   * because these pixels are real.
   */
  @Override
  public double getPixelValue(final int column, final int row,
                              final ComplexMode complexMode)
  {
    if (column >= 0 && column < this.width && row >= 0 && row < this.height)
    {
      final byte[] slicePixels = (byte[])this.pixels;
      // Pixels are row-major, starting at offset size. With width 4 and size 100, column 2 of row
      // 3 is at index 100 + 12 + 2 = 114.
      final int pixelOffset = this.size + (row * this.width) + column;
      // Masking with 0xff gives the unsigned value of the signed byte, so a stored -1 reads as
      // 255.
      return (double)((int)slicePixels[pixelOffset] & 0xff);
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
  public Short pixelShort(int x,
                          int y)
  {
    if (x >= 0 && x < this.width
            && y >= 0 && y < this.height)
    {
      final byte[] slicePixels = (byte[])this.pixels;
      final int pixelOffset = this.size + (y * this.width) + x;
      // The value is returned as a Short because 0 to 255 does not fit a signed byte. putPixels
      // expects the same boxed type back.
      return (short)(slicePixels[pixelOffset] & 0xff);
    }
    else // out of range
      return null;
  }

  @Override
  public void putPixels(final Object value,
                        final int column,
                        final int row)
  {
    if (column >= 0 && column < this.width && row >= 0 && row < this.height)
    {
      final byte[] slicePixels = (byte[])this.pixels;
      final int pixelOffset = this.size + (row * this.width) + column;
      // The value must be a Short or the cast throws. Only its low 8 bits are kept, so 256 stores
      // as 0 and 300 stores as 44.
      slicePixels[pixelOffset] = (byte)(((Short)value) & 0xff);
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
    // Edits outside the slice are skipped silently. The caches are refreshed once after the whole
    // list, not once per pixel.
    for (Pixel pixel : pixelList)
    {
      if (pixel.column >= 0 && pixel.column < this.width
              && pixel.row >= 0 && pixel.row < this.height)
      {
        final byte[] slicePixels = (byte[])this.pixels;
        final int pixelOffset = this.size + (pixel.row * this.width) + pixel.column;
        slicePixels[pixelOffset] = (byte)(((Short)(pixel.value)) & 0xff);
      }
    }
    if (invalidateCache)
      this.invalidateCaches();
    else
      this.clearImageCache();
  }

  /**
   * This writes like putPixels but leaves the caches alone, so the caller must invalidate them
   * after a batch of writes.
   */
  public void setValueNoUpdate(final Object value,
                               final int column,
                               final int row)
  {
    if (column >= 0 && column < this.width && row >= 0 && row < this.height)
    {
      final byte[] slicePixels = (byte[])this.pixels;
      final int pixelOffset = this.size + (row * this.width) + column;
      slicePixels[pixelOffset] = (byte)(((Short)value) & 0xff);
    }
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
    final byte[] slicePixels = (byte[])this.pixels;

    int pixelOffset;
    switch (orientation)
    {
      // Here x is the row and y the starting column, which is the reverse of getPixelValue's
      // argument order.
      case 0:
        // contiguous pixels along a row
        pixelOffset = this.size + (x * this.width) + y;
        for (int i = pixelOffset; i < pixelOffset + rowWidthOrLengthMm; i++)
          rowData[i - pixelOffset] = (double)((int)slicePixels[i] & 0xff);
        break;

      case 1:
        // step down a column
        pixelOffset = this.size + (y * this.width) + x;
        for (int i = 0; i < rowWidthOrLengthMm; i++)
        {
          rowData[i] = (double)((int)slicePixels[pixelOffset] & 0xff);
          // Adding width moves to the same column on the next row.
          pixelOffset += this.width;
        }
        break;

      // Any other orientation returns an array of zeros of the requested length.
      default:
        break;

    } // switch

    return rowData;
  }

  @Override
  public synchronized void restorePixels(final Object pixels)
  {
    final byte[] srcPixels = (byte[])pixels;
    final byte[] slicePixels = (byte[])this.pixels;
    final int lastPixelPlus1 = width * height;
    // The source holds only this slice, starting at index 0, and needs at least width * height
    // values. The target is written from offset size.
    for (int i = 0; i < lastPixelPlus1; i++)
      slicePixels[size + i] = srcPixels[i];
    this.invalidateCaches();
  }

  @Override
  public synchronized void invalidate()
  {
    final byte[] slicePixels = (byte[])this.pixels;
    // With no mask there is nothing to apply, and the superclass invalidate is not called either.
    if (this.mask == null)
      return;

    // zero the pixels outside the mask
    final int maskLength = mask.size();
    // Mask index i is relative to this slice's first pixel. A cleared bit sets that pixel to zero.
    for (int i = 0; i < maskLength; i++)
      if (!this.mask.get(i))
        slicePixels[i + this.size] = 0;

    // The mask is dropped once it has been applied, so a repeated call returns early.
    this.mask = null;

    // invalidate any render of this slice
    this.invalidateCaches();

    super.invalidate();
  }

  @Override
  public Object getRawPixel(final int column,
                            final int row)
  {
    // This returns a Short, or null outside the slice.
    return this.pixelShort(column, row);
  }

} // class ViewableSlice.UnsignedByte
