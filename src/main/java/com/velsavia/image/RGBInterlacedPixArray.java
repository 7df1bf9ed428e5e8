package com.velsavia.image;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An RGB colour pixel array in RGB-interlaced format, implemented as one byte of
 * unsigned data for each R, G and B component, one pixel after another.  Therefore one
 * pixel is represented as three bytes.
 * <p>
 * The range and slice methods of BytePixArray serve this type too, since they copy whole
 * pixels of {@link PixelDataType#getArrayElementsPerPixel()} bytes.
 */

final class RGBInterlacedPixArray extends BytePixArray
  {
  /**
   * Creates a zero'ed PixArray for the specified number of dimensions.
   *
   * @param nDim dimensionality of the image.
   * @param dims array of image dimension sizes, dims containing
   *             the sizes of the first dimension in dims[0], the second in dims[1], and so on.
   */
  RGBInterlacedPixArray(final int nDim, final int[] dims)
    {
    this((byte[])null, nDim, dims);
    }

  /**
   * Creates a PixArray with the supplied pixel array and dimensions.
   * Note that no copy is made of the supplied pixel array.
   *
   * @param pixels array of pixels, may be supplied as <code>null</code> to
   *               create a zero'ed array.
   * @param nDim   dimensionality of the image.
   * @param dims   array of image dimension sizes, dims containing
   *               the sizes of the first dimension in dims[0], the second in dims[1], and so on.
   */
  RGBInterlacedPixArray(final Object pixels, final int nDim, final int[] dims)
    {
    // Each pixel is three array elements in R, G, B order.
    super(pixels, nDim, dims, PixelDataType.RGB_INTERLACED);
    }

  /**
   * Creates an nD PixArray from the supplied data stream.
   *
   * @param in   the data stream to read the pixels from.
   * @param nDim number of dimensions.
   * @param dims image size array.
   * @throws IOException if an I/O error occurs, or if there was not
   *                     enough data to create the image with the given dimensions.
   */
  RGBInterlacedPixArray(final DataInputStream in,
                        int nDim,
                        int[] dims)
         throws IOException
    {
    super(in, nDim, dims, PixelDataType.RGB_INTERLACED);
    }

  /**
   * Creates an nD RGBInterlacedPixArray from the supplied RandomAccessFile.
   * <p/>
   * Note that the file pointer of the RandomAccessFile is moved by this operation.
   *
   * @param file the random access file to seek through for the pixels.
   * @param pos  the position in the RandomAccessFile of the start of the image data.
   * @param nDim number of dimensions.
   * @param dims image size array.
   * @throws IOException if an I/O error occurs, or if there was not
   *                     enough data to create the image with the given dimensions.
   */
  RGBInterlacedPixArray(final RandomAccessFile file,
                        final int pos,
                        final int nDim,
                        final int[] dims)
         throws IOException
    {
    super(file, pos, nDim, dims, PixelDataType.RGB_INTERLACED);
    }

  /**
   * Returns the image's histogram of pixel luminance.
   * <p/>
   * Each pixel is counted in the bin given by its luminance minus the minimum value;
   * values beyond the last bin are counted in the last bin.
   *
   * @param numBins the desired number of histogram bins.
   * @return an integer, 1D array containing the histogram.
   * @throws InvalidImageException if the histogram values cannot be returned.
   */
  @Override
  public int[] getHisto(int numBins) throws InvalidImageException
    {
    // determine pixel min & max
    int[] minMax = this.getMinMax();

    // create the array
    final int[] h = new int[numBins];

    final int maxBin = h.length - 1;
    final byte[] bytePixels = (byte[])this.pixels;
    // Pixel p occupies bytes 3p to 3p+2.
    for (int luminance, p = 0; p < this.npixels; p++)
      {
      luminance = PixelDataType.toLuminance(bytePixels[3*p],
                                            bytePixels[3*p+1],
                                            bytePixels[3*p+2]) - minMax[0];
      if (luminance > maxBin)
        luminance = maxBin;
      h[luminance]++;
      }

    return h;
    }

  @Override
  public Object getPutPix(Object pixels,
                          int[] pos,
                          PixelOp op)
    {
    // The pixel's red byte is at the pixel offset times three; green and blue follow.
    int pixIndex = PixArray.pixOffset(pos, this.nDim, this.dims) * this.dataType.getArrayElementsPerPixel();
    if (op == PixelOp.PUT)
      {
      if (!(pixels instanceof Color))
        throw new IllegalArgumentException("cannot put " + pixels.getClass() +
                                           " pixel to a " + this.dataType + " image - use java.awt.Color");
      Color c = (Color)pixels;
      ((byte[])this.pixels)[pixIndex++] = (byte)(c.getRed()   & 0xff);
      ((byte[])this.pixels)[pixIndex++] = (byte)(c.getGreen() & 0xff);
      ((byte[])this.pixels)[pixIndex]   = (byte)(c.getBlue()  & 0xff);
      }
    else
      {
      // Masking turns each signed byte back into 0 to 255, the range Color accepts.
      final int r = ((byte[])this.pixels)[pixIndex++] & 0xff;
      final int g = ((byte[])this.pixels)[pixIndex++] & 0xff;
      final int b = ((byte[])this.pixels)[pixIndex] & 0xff;
      pixels = new Color(r, g, b);
      }
    return pixels;
    }

  /**
   * Gets or puts a pixel belonging to a RandomAccessFile.
   *
   * @param pixels          the pixel to put.
   * @param pos             the position in the image array of the pixel.
   * @param file            the random access file to seek through for the pixels.
   * @param offset          the offset of the start of the image data in the RandomAccessFile.
   * @param numberOfDims    the number of dimensions of the image.
   * @param dimensionArray  an array with the size of each dimension (e.g. for a 2D 200x100 image,
   *                        <code>dims = [200, 100]</code>).
   * @param operation the PixelOp to be applied: one of
   *                  {@link PixelOp#GET PixelOp.GET} or
   *                  {@link PixelOp#PUT PixelOp.PUT}
   * @return the pixel as a Color.
   * @throws java.io.IOException     if an I/O error occurs.
   */
  static Object getPutPix(final Object pixels,
                          final int[] pos,
                          final RandomAccessFile file,
                          final int offset,
                          final int numberOfDims,
                          final int[] dimensionArray,
                          final PixelOp operation)
         throws IOException
    {
    // The three bytes follow one another in the same R, G, B order as the in-memory layout.
    PixArray.seekToPix(pos, file, offset, PixelDataType.RGB_INTERLACED, numberOfDims, dimensionArray);

    Object myPixels;
    if (operation == PixelOp.PUT)
      {
      if (!(pixels instanceof Color))
        throw new IllegalArgumentException("cannot put " + pixels.getClass() +
                                           " pixel to a " + PixelDataType.RGB_INTERLACED + " image - use java.awt.Color");
      myPixels = pixels;
      Color c = (Color)pixels;
      file.writeByte((byte)(c.getRed() & 0xff));
      file.writeByte((byte)(c.getGreen() & 0xff));
      file.writeByte((byte)(c.getBlue() & 0xff));
      }
    else
      {
      final int r = file.readByte() & 0xff;
      final int g = file.readByte() & 0xff;
      final int b = file.readByte() & 0xff;
      myPixels = new Color(r, g, b);
      }

    return myPixels;
    }

  /**
   * Resamples a 1-D array of RGB-interlaced pixels, one colour component at a time.
   *
   * @param dFactor      the resampling factor: the number of source pixels per destination pixel.
   * @param pixels       the source pixels data
   * @param destination  the pixels to copy to. May be <code>null</code>.
   * @param interpolator the method of interpolation for super-sampling.
   * @param subsampler   the method of resampling for sub-sampling.
   * @param exactRatio   <code>true</code> if the factor is to be adjusted to exactly map the source length
   *                     onto the rounded destination length.
   * @return the resampled pixels.
   */
  static Object resample(double dFactor,
                         final Object pixels,
                         Object destination,
                         final InterpolationType interpolator,
                         SubSampleType subsampler,
                         final boolean exactRatio)
    {
    // The interleaved array is split into one line per component, each resampled alone and then
    // re-interleaved, so components never mix.
    final byte[] currentPixels = (byte[])pixels;

    final int oldNPixels = currentPixels.length / 3;
    // this is our array for getting one colour component from the source
    final byte[] oldSlice = new byte[oldNPixels];
    final int newNPixels = (int)StrictMath.round(oldNPixels / dFactor);
    if (exactRatio)
      dFactor = (double)oldNPixels / (double)newNPixels;

    // use the destination if it is of the correct size, otherwise create a new one
    final byte[] returnPixels;
    if (destination != null && destination instanceof byte[] && ((byte[])destination).length == newNPixels * 3)
      returnPixels = (byte[])destination;
    else
      returnPixels = new byte[newNPixels * 3];

    // this is our array for the resampled colour component
    byte[] newSlice = new byte[newNPixels];
    // The components hold unsigned values, so UBytePixArray.resample is used.
    for (int component = 0; component < 3; component++)
      {
      for (int p = 0; p < oldNPixels; p++)
        oldSlice[p] = currentPixels[p * 3 + component];
      newSlice = (byte[])UBytePixArray.resample(dFactor,
                                                oldSlice,
                                                newSlice,
                                                interpolator,
                                                subsampler,
                                                exactRatio);
      for (int p = 0; p < newNPixels; p++)
        returnPixels[p * 3 + component] = newSlice[p];
      }

    return returnPixels;
    } // end resample()
  }
