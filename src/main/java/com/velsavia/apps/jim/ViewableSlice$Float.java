/*
 * Keeps one slice of 32-bit float pixels inside a float array that may hold other slices, starting
 * at offset size in row-major order, so pixel (x, y) is at size + y * width + x. Reads widen the
 * float to double, and return 0 or null for coordinates off the slice. Writes cast boxed Float
 * values in, skip cells off the slice, then refresh the caches. invalidate zeroes pixels whose
 * mask bit is clear and then passes on to the superclass.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.List;

class ViewableSlice$Float extends ViewableSlice
{
  public ViewableSlice$Float(final ViewableImage parent,
                             final float[] pixels,
                             final ColourMapping colourMapping,
                             final int width,
                             final int height,
                             final int size,
                             final boolean diskSourced,
                             final MasterMainDisplayFrame frame)
  {
    super(parent, pixels, PixelDataType.FLOAT, width, height, size, colourMapping, diskSourced, frame);
  }

  @Override
  public double getPixelValue(int x, int y, ComplexMode ignored)
  {
    // A coordinate off the slice returns 0, which a caller cannot tell apart from a stored zero.
    // For example, width 10, size 200 and (3, 2) read element 223.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return ((float[])this.pixels)[this.size + y * this.width + x];
    else
      return 0d;
  }

  /**
   * Returns null rather than 0 off the slice, so callers can tell a missing pixel from a zero
   * value.
   */
  public Float getBoxedValue(int x, int y)
  {
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return ((float[])this.pixels)[this.size + y * this.width + x];
    else
      return null;
  }

  @Override
  public void putPixels(final Object content,
                        final int x,
                        final int y)
  {
    // A write off the slice is dropped and the caches are left alone. content must be a Float, or
    // the cast throws.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      ((float[])this.pixels)[this.size + y * this.width + x] = (Float)content;
      this.invalidateCaches();
    }
  }

  @Override
  public void applyPixelEdits(final List<Pixel> pixels,
                              final boolean doInvalidateCaches)
  {
    // Each edit is bounds-checked on its own, so a list that is partly off the slice still applies
    // its in-range pixels.
    for (Pixel pixel : pixels)
      if (pixel.column >= 0 && pixel.column < this.width && pixel.row >= 0 && pixel.row < this.height)
        ((float[])this.pixels)[this.size + pixel.row * this.width + pixel.column] = (Float)pixel.value;

    // Passing false runs only clearImageCache here, so a caller can apply several edit lists and
    // do the full invalidateCaches once.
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
    // For any direction other than 0 or 1, this array comes back all zeros.
    double[] result = new double[length];
    float[] pixelArray = (float[])this.pixels;
    int index;
    switch (direction)
    {
      case 0:   // left-right
        index = this.size + x * this.width + y;
        for (int i = index; i < index + length; i++)
          result[i - index] = (double)pixelArray[i];
        break;
      case 1:  // top-bottom
        // Walks down a column by adding width each step. With width 10, size 0, x 3 and y 1 it
        // reads elements 13, 23, 33 and so on.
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
  public synchronized void restorePixels(Object pixels)
  {
    float[] newPixels = (float[])pixels;
    float[] pixelData = (float[])this.pixels;
    // The argument must hold at least width * height floats, read from its start. They overwrite
    // only this slice's region of the array.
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
    float[] pixelData = (float[])this.pixels;
    // With no mask set, nothing happens, not even super.invalidate().
    if (this.mask != null)
    {
      // Mask bit i matches element size + i. A clear bit zeroes that pixel.
      int numPixels = this.mask.size();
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
} // class ViewableSlice$Float
