/*
 * Keeps one slice of signed 64-bit long pixels inside a long array that may hold other slices,
 * starting at offset size in row-major order at size + y * width + x. Reads convert the long to
 * double and return 0 or null off the slice. Writes cast boxed Long values in, skip cells off the
 * slice, then refresh the caches. invalidate zeroes pixels whose mask bit is clear and then passes
 * on to the superclass.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.List;

class ViewableSlice$SignedLong extends ViewableSlice
{
  public ViewableSlice$SignedLong(final ViewableImage parent,
                                  final long[] pixels,
                                  final ColourMapping colourMapping,
                                  final int width,
                                  final int height,
                                  final int size,
                                  final boolean diskSourced,
                                  final MasterMainDisplayFrame frame)
  {
    super(parent, pixels, PixelDataType.LONG, width, height, size, colourMapping, diskSourced, frame);
  }

  @Override
  public double getPixelValue(int x, int y, ComplexMode ignored)
  {
    // Converting to double rounds magnitudes above 2^53. For example, 2^53 + 1 reads as 2^53. Off
    // the slice the result is 0.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return ((long[])this.pixels)[this.size + y * this.width + x];
    else
      return 0d;
  }

  public Long getBoxedValue(int x, int y)
  {
    // Returns the exact long, or null off the slice, so callers that need full precision should
    // use this rather than getPixelValue.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return ((long[])this.pixels)[this.size + y * this.width + x];
    else
      return null;
  }

  @Override
  public void putPixels(final Object content,
                        final int x, final int y)
  {
    // A write off the slice is dropped and the caches are left alone. content must be a Long, or
    // the cast throws.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      ((long[])this.pixels)[this.size + y * this.width + x] = (Long)content;
      this.invalidateCaches();
    }
  }

  @Override
  public void applyPixelEdits(final List<Pixel> pixels,
                              final boolean doInvalidateCaches)
  {
    // Each edit is bounds-checked on its own, so in-range edits apply even when others fall off
    // the slice.
    for (Pixel pixel : pixels)
      if (pixel.column >= 0 && pixel.column < this.width && pixel.row >= 0 && pixel.row < this.height)
        ((long[])this.pixels)[this.size + pixel.row * this.width + pixel.column] = (Long)pixel.value;

    // Passing false runs only clearImageCache, which lets a caller batch edit lists before one
    // full invalidateCaches.
    if (doInvalidateCaches)
      this.invalidateCaches();
    else
      this.clearImageCache();
  }

  @Override
  public double[] getValuesInRegion(final int direction,
                                    final int x,
                                    final int y,
                                    final int length,
                                    final ComplexMode ignored)
  {
    // Directions other than 0 and 1 return this array all zeros.
    double[] result = new double[length];
    long[] pixelArray = (long[])this.pixels;
    int index;
    switch (direction)
    {
      case 0:   // left-right
        index = this.size + x * this.width + y;
        for (int i = index; i < index + length; i++)
          result[i - index] = (double)pixelArray[i];
        break;
      case 1:  // top-bottom
        // Walks down a column one width at a time. Each value goes through the same long-to-double
        // rounding as getPixelValue.
        index = this.size + y * this.width + x;
        for (int i = 0; i < length; i++)
        {
          result[i] = (double)pixelArray[index];
          index += this.width;
        }
      default:
        break;
    }
    return result;
  }

  @Override
  public synchronized void restorePixels(final Object pixels)
  {
    long[] newPixels = (long[])pixels;
    long[] pixelData = (long[])this.pixels;
    // The argument must hold at least width * height longs, read from its start. Only this slice's
    // region is overwritten.
    int numPixels = this.width * this.height;
    for (int i = 0; i < numPixels; i++)
    {
      pixelData[this.size + i] = newPixels[i];
    }
    this.invalidateCaches();
  }

  @Override
  public synchronized void invalidate()
  {
    final long[] pixelData = (long[])this.pixels;
    // With no mask set, nothing happens, not even super.invalidate().
    if (this.mask != null)
    {
      // Mask bit i matches element size + i. A clear bit zeroes that pixel.
      final int numPixels = this.mask.size();
      for (int i = 0; i < numPixels; i++)
        if (!this.mask.get(i))
        {
          pixelData[this.size + i] = 0;
        }
      // The mask is dropped after use, so a second call does nothing.
      this.mask = null;
      this.invalidateCaches();
      super.invalidate();
    }
  }

  @Override
  public Object getRawPixel(int x, int y)
  {
    return this.getBoxedValue(x, y);
  }
} // class ViewableSlice$SignedLong
