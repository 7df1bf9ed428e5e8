/*
 * Keeps one RGB slice in a byte array with three consecutive bytes per pixel (red, green, blue).
 * The slice starts at pixel offset size, so pixel (x, y) begins at byte 3 * (size + y * width +
 * x). Grey-level reads pass the three bytes to PixelDataType.toLuminance, while boxed reads and
 * writes go through java.awt.Color. Writes skip pixels off the slice and then refresh the caches.
 * invalidate zeroes each pixel whose mask bit is clear, then passes on to the superclass.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.util.List;

class ViewableSlice$RGBInterlaced extends ViewableSlice
{

  public ViewableSlice$RGBInterlaced(final ViewableImage parent,
                                     final byte[] pixels,
                                     final int width,
                                     final int height,
                                     final int size,
                                     final boolean diskSourced,
                                     final MasterMainDisplayFrame frame)
  {
    // Passes a null colour mapping, since the colour comes from the stored channels.
    super(parent, pixels, PixelDataType.RGB_INTERLACED, width, height, size, (ColourMapping)null, diskSourced, frame);
  }

  @Override
  public double getPixelValue(int x, int y, ComplexMode ignored)
  {
    // The slice offset size counts pixels, not bytes, so it is multiplied by three. With width 4,
    // size 8 and (1, 1), the pixel index is 13 and its bytes are 39, 40 and 41.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return PixelDataType.toLuminance(((byte[])this.pixels)[3 * (this.size + y * this.width + x)],
                                       ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 1],
                                       ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 2]);
    else
      return 0d;
  }

  public Color getBoxedValue(int x, int y)
  {
    // The & 0xff maps signed bytes to 0 to 255 for Color. For example, byte -56 becomes 200.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
      return new Color(((byte[])this.pixels)[3 * (this.size + y * this.width + x)] & 0xff,
                       ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 1] & 0xff,
                       ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 2] & 0xff);
    else
      return null;
  }

  @Override
  public void putPixels(final Object content,
                        final int x, final int y)
  {
    // A write off the slice is dropped and the caches are left alone. content must be a Color.
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      final Color pixelColour = (Color)content;
      final int red = pixelColour.getRed();
      // Channels are 0 to 255, so the byte cast keeps all eight bits, and a value above 127 is
      // stored as a negative byte.
      final byte rB = (byte)(red & 0xff);
      final int green = pixelColour.getGreen();
      final byte gB = (byte)(green & 0xff);
      final int blue = pixelColour.getBlue();
      final byte bB = (byte)(blue & 0xff);
      ((byte[])this.pixels)[3 * (this.size + y * this.width + x)] = rB;
      ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 1] = gB;
      ((byte[])this.pixels)[3 * (this.size + y * this.width + x) + 2] = bB;
      this.invalidateCaches();
    }
  }

  @Override
  public void applyPixelEdits(final List<Pixel> pixels,
                              final boolean doInvalidateCaches)
  {
    // Each edit is bounds-checked on its own, so edits off the slice are skipped and the rest
    // still apply.
    for (Pixel pixel : pixels)
      if (pixel.column >= 0 && pixel.column < this.width && pixel.row >= 0 && pixel.row < this.height)
      {
        final Color pixelColour = (Color)pixel.value;
        final int red = pixelColour.getRed();
        final byte rB = (byte)(red & 0xff);
        final int green = pixelColour.getGreen();
        final byte gB = (byte)(green & 0xff);
        final int blue = pixelColour.getBlue();
        final byte bB = (byte)(blue & 0xff);
        ((byte[])this.pixels)[3 * (this.size + pixel.row * this.width + pixel.column)] = rB;
        ((byte[])this.pixels)[3 * (this.size + pixel.row * this.width + pixel.column) + 1] = gB;
        ((byte[])this.pixels)[3 * (this.size + pixel.row * this.width + pixel.column) + 2] = bB;
      }
    // Passing false runs only clearImageCache, so a caller can apply several lists and invalidate
    // fully once.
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
    final double[] result = new double[length];
    int i;
    final byte[] stackPixels = (byte[])this.pixels;
    switch (direction)
    {
      case 0:   // left-right
        i = this.size + x * this.width + y;
        for (int j = i; j < i + length; j++)
          result[j - i] = PixelDataType.toLuminance(stackPixels[3 * j],
                                                    stackPixels[3 * j + 1],
                                                    stackPixels[3 * j + 2]);
        break;
      case 1:  // top-bottom
        // The running index i counts pixels. Each step adds width to move down a row, and the byte
        // position is 3 * i.
        i = this.size + y * this.width + x;
        for (int j = 0; j < length; j++)
        {
          result[j] = PixelDataType.toLuminance(stackPixels[3 * i],
                                                stackPixels[3 * i + 1],
                                                stackPixels[3 * i + 2]);
          i += this.width;
        }
      default:
        break;
    }
    return result;
  }

  @Override
  public synchronized void restorePixels(final Object pixels)
  {
    final byte[] stackPixels = (byte[])this.pixels;
    final byte[] dataPixels = (byte[])pixels;
    final int numPixels = this.width * this.height;
    // Converts the pixel offset to a byte offset. The source must hold 3 * width * height
    // interlaced bytes, copied in order from its start.
    final int rgbIndex = 3 * this.size;
    for (int i = 0; i < 3 * numPixels; i++)
      stackPixels[rgbIndex + i] = dataPixels[i];
    this.invalidateCaches();
  }

  @Override
  public synchronized void invalidate()
  {
    final byte[] stackPixels = (byte[])this.pixels;

    // With no mask set, nothing happens, not even super.invalidate().
    if (this.mask != null)
    {
      final int numPixels = this.mask.size();
      // The byte cursor starts at the slice's first pixel and moves three bytes per mask bit, so
      // bit i zeroes the three bytes of pixel size + i.
      int rgbIndex = 3 * this.size;
      for (int i = 0; i < numPixels; i++)
      {
        if (!this.mask.get(i))
        {
          stackPixels[rgbIndex] = 0;
          stackPixels[rgbIndex + 1] = 0;
          stackPixels[rgbIndex + 2] = 0;
        }
        rgbIndex += 3;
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
} // class ViewableSlice$RGBInterlaced
