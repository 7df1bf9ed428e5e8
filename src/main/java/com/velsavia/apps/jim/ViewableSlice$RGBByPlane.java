/*
 * Keeps one RGB slice in a byte array split into three equal planes: red, then green, then blue,
 * each one third of the array long. Within each plane the slice starts at offset size in row-major
 * order. Grey-level reads pass the three channel bytes to PixelDataType.toLuminance, while boxed
 * reads and writes go through java.awt.Color. Writes skip pixels off the slice and then refresh
 * the caches. invalidate zeroes all three channels wherever the mask bit is clear, then passes on
 * to the superclass.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.util.List;

class ViewableSlice$RGBByPlane extends ViewableSlice
{

  public ViewableSlice$RGBByPlane(final ViewableImage parent,
                                  final byte[] pixels,
                                  final int width,
                                  final int height,
                                  final int size,
                                  final boolean diskSourced,
                                  final MasterMainDisplayFrame frame)
  {
    // Passes a null colour mapping, since the colour comes from the three stored channels rather
    // than from a mapping.
    super(parent, pixels, PixelDataType.RGB_BY_PLANE, width, height, size, (ColourMapping)null, diskSourced, frame);
  }

  @Override
  public double getPixelValue(int x, int y, ComplexMode ignored)
  {
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      // Take width 4, size 8 and an array of 48 bytes, so vectorLength is 16. Pixel (1, 1) has i =
      // 13, and its red, green and blue bytes are at 13, 29 and 45.
      int i = this.size + y * this.width + x;
      final byte[] pixels = (byte[])this.pixels;
      // Plane length is the array length divided by three, so the array length is taken to be a
      // multiple of three.
      final int vectorLength = pixels.length / 3;
      return PixelDataType.toLuminance(pixels[i],
                                       pixels[i + vectorLength],
                                       pixels[i + 2 * vectorLength]);
    }
    else
      return 0d;
  }

  public Color getBoxedValue(int x, int y)
  {
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      int i = this.size + y * this.width + x;
      final byte[] pixels = (byte[])this.pixels;
      final int vectorLength = pixels.length / 3;
      // The & 0xff turns signed Java bytes into 0 to 255, the range Color accepts. For example, a
      // stored byte of -1 becomes 255.
      return new Color(pixels[i] & 0xff,
                       pixels[i + vectorLength] & 0xff,
                       pixels[i + 2 * vectorLength] & 0xff);
    }
    else
      return null;
  }

  @Override
  public void putPixels(final Object content,
                        final int x, final int y)
  {
    if (x >= 0 && x < this.width && y >= 0 && y < this.height)
    {
      final Color pixelColour = (Color)content;
      final int red = pixelColour.getRed();
      // Color channels are already 0 to 255. Casting 200 stores byte -56, which reads back as 200
      // through & 0xff.
      final byte rB = (byte)(red & 0xff);
      final int green = pixelColour.getGreen();
      final byte gB = (byte)(green & 0xff);
      final int blue = pixelColour.getBlue();
      final byte bB = (byte)(blue & 0xff);
      // The same index i is used in all three planes, offset by one and two plane lengths.
      final int i = this.size + y * this.width + x;
      final byte[] pixels = (byte[])this.pixels;
      final int vectorLength = pixels.length / 3;
      pixels[i] = rB;
      pixels[i + vectorLength] = gB;
      pixels[i + 2 * vectorLength] = bB;
      this.invalidateCaches();
    }
  }

  @Override
  public void applyPixelEdits(final List<Pixel> pixels,
                              final boolean doInvalidateCaches)
  {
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
        // Edits off the slice are skipped; each in-range edit writes its three channel bytes at i,
        // i + vectorLength and i + 2 * vectorLength.
        final int i = this.size + pixel.row * this.width + pixel.column;
        final byte[] stackPixels = (byte[])this.pixels;
        final int vectorLength = stackPixels.length / 3;
        stackPixels[i] = rB;
        stackPixels[i + vectorLength] = gB;
        stackPixels[i + 2 * vectorLength] = bB;
      }
    // Passing false runs only clearImageCache, so a caller can batch edit lists and do the full
    // invalidateCaches once.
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
    final int vectorLength = stackPixels.length / 3;
    switch (direction)
    {
      case 0:   // left-right
        i = this.size + x * this.width + y;
        for (int j = i; j < i + length; j++)
          result[j - i] = PixelDataType.toLuminance(stackPixels[j],
                                                    stackPixels[j + vectorLength],
                                                    stackPixels[j + 2 * vectorLength]);
        break;
      case 1:  // top-bottom
        // Goes down a column one width at a time, and reads the three channels of each pixel from
        // their own planes.
        i = this.size + y * this.width + x;
        for (int j = 0; j < length; j++)
        {
          result[j] = PixelDataType.toLuminance(stackPixels[i],
                                                stackPixels[i + vectorLength],
                                                stackPixels[i + 2 * vectorLength]);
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
    // The source is planar per slice, with three runs of width * height bytes rather than
    // plane-length runs. With width 4 and height 2, source bytes 0 to 7, 8 to 15 and 16 to 23 go
    // to size, size + vectorLength and size + 2 * vectorLength.
    final byte[] dataPixels = (byte[])pixels;
    final int numPixels = this.width * this.height;
    final int vectorLength = stackPixels.length / 3;
    for (int i = 0; i < numPixels; i++)
    {
      stackPixels[this.size + i] = dataPixels[i];
      stackPixels[this.size + vectorLength + i] = dataPixels[numPixels + i];
      stackPixels[this.size + 2 * vectorLength + i] = dataPixels[2 * numPixels + i];
    }
    this.invalidateCaches();
  }

  @Override
  public synchronized void invalidate()
  {
    final byte[] stackPixels = (byte[])this.pixels;
    final int vectorLength = stackPixels.length / 3;

    // With no mask set, nothing happens, not even super.invalidate().
    if (this.mask != null)
    {
      final int numPixels = this.mask.size();
      // Mask bit i matches pixel size + i in each plane. A clear bit zeroes red, green and blue
      // together.
      for (int i = 0; i < numPixels; i++)
        if (!this.mask.get(i))
        {
          stackPixels[this.size + i] = 0;
          stackPixels[this.size + i + vectorLength] = 0;
          stackPixels[this.size + i + 2 * vectorLength] = 0;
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
} // class ViewableSlice$RGBByPlane
