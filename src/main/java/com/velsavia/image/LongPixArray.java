package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A class to implement an image of 64-bit signed long integer pixel data.
 */

class LongPixArray extends PixArray
{
  /**
   * Constructor.
   *
   * @param nDim number of dimensions.
   * @param dims the dimensions.
   */
  LongPixArray(final int nDim, final int[] dims)
  {
    // The long[] cast selects the (Object, int, int[]) constructor. The reading constructors below
    // rely on this.pixels being a long[] of npixels once this call returns.
    this((long[])null, nDim, dims);
  }

  /**
   * Constructor.
   *
   * @param pixels a 1-D array of pixels.
   * @param nDim   number of dimensions.
   * @param dims   the dimensions.
   */
  LongPixArray(final Object pixels,
               final int nDim,
               final int[] dims)
  {
    super(pixels, nDim, dims, PixelDataType.LONG);
  } // constructor

  /**
   * Constructor which reads the pixel array from an inputStream.
   * <p>
   * The inputStream must be positioned at the start of the image data.
   *
   * @param inputStream         the input data stream.
   * @param nDim                the number of dimensions.
   * @param dims                the dimensions.
   * @param byteOrder           the byte order in which to read the pixels.
   * @throws IOException              if there is an I/O error reading the pixel data.
   *
   */
  LongPixArray(final DataInputStream inputStream,
               final ByteOrder byteOrder,
               final int nDim,
               final int[] dims)
          throws IOException
  {
    this(nDim, dims); // initialise everything to default but empty pix
    if (ImageDebug.isOn())
    {
      System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");
    }

    try
    {
      Input.LongArray(inputStream, byteOrder, (long[])this.pixels);
    } // try
    catch (EOFException e)
    {
      // EOFException is a subclass of IOException, so it must be caught first or its clause would
      // be unreachable. Here it means the stream held fewer than npixels longs.
      throw new IOException("unexpected end-of-data while reading long pixels");
    }
    catch (IOException e)
    {
      throw new IOException("I/O error reading pixels: " + e.getMessage(), e);
    }

  } // Constructor, reading from an input stream

  /**
   * Constructor which reads the pixels from a random access file.
   *
   * @param randomAccessFile    the input file.
   * @param byteOrder           the byte order of the data in the InputStream.
   * @param offset              the file offset where the image pixels start.
   * @param nDim                the number of dimensions.
   * @param dims                the dimensions of the image.
   * @throws IOException if we cannot read the pixel data.
   *
   */
  LongPixArray(final RandomAccessFile randomAccessFile,
               final ByteOrder byteOrder,
               final int offset,
               final int nDim,
               final int[] dims)
          throws IOException
  {
    this(nDim, dims); // initialise everything to default but empty pix

    if (ImageDebug.isOn())
    {
      System.err.println("ImageDebug: reading " + this.npixels + " from file.");
    }

    // now seek to the right position in the file, then read in the pixels (if there are any):
    if (randomAccessFile == null)
    {
      throw new IOException("null randomAccessFile: cannot read pixel data");
    }

    try
    {
      // The offset is an int, so pixel data read through this constructor must start within the
      // first 2^31 - 1 bytes of the file.
      randomAccessFile.seek(offset);
    } // try
    catch (IOException e)
    {
      throw new IOException("error seeking to start of image data");
    }

    try
    {
      // This reads npixels longs, 8 bytes each, starting at the offset.
      Input.LongArray(randomAccessFile, byteOrder, (long[])this.pixels);
    } // try
    catch (EOFException e)
    {
      throw new IOException("unexpected end-of-file while reading long pixels");
    }
    catch (IOException e)
    {
      throw new IOException("I/O error reading long pixels: " + e.getMessage(), e);
    }

  } // Constructor from a random access file

    /**
     * Writes the image data to an output stream.
     * <p>
     * The stream must be already open and positioned at the start of the file.
     * The stream will not be closed by this method.
     *
     * @param os        the output stream where the data will be written.
     * @param byteOrder the byte order with which data are to be written.
     * @return the number of bytes written.
     * @throws IOException if the data could not be written to the stream.
     */
    public long write(final BufferedOutputStream os,
                      final ByteOrder byteOrder)
            throws IOException
    {
        return Output.LongArray((long[]) pixels, os, byteOrder);
    } // write() method

  /**
   * Gets a histogram of pixel values.
   *
   * @param nbins the number of bins in the histogram.
   * @return an integer array with the binned values.
   */
  public int[] getHisto(final int nbins) throws InvalidImageException
  {
    // There is one bin per integer value above the minimum, and anything beyond the last bin is
    // counted in the last bin. With min 10 and nbins 5, a value of 12 goes to bin 2 and a value of
    // 40 to bin 4.
    final int[] minMax = super.getMinMax();

    // now we know how many bins we need, so create and clear them:
    final int[] bins = new int[nbins];

    final int maxBin = bins.length - 1;
    long bin;
    final long[] pix = (long[])this.pixels;
    for (int i = 0; i < this.npixels; i++)
    {
      bin = pix[i] - minMax[0]; // now goes from 0 to max
      if (bin > maxBin)
      {
        bin = maxBin;
      }
      bins[(int)bin]++;
    } // for (...)

    return bins;
  } // getHisto() method

  /**
   * Gets or puts the pixel values in a subvolume or subimage of this image.
   * <p>
   * For example, in a 3-D image with dimensions [dim0, dim1, dim2] calling this method with
   * <pre>
   *   start[0] = 30; end[0] = 40;
   *   start[1] = 15; end[1] = 35;
   *   start[2] =  6; end[2] = 25;
   *   Object pix = getPutPix(<i>null</i>, start, end, PixelOp.GET);
   * </pre>
   * will return a long[] array of (40 - 30 + 1) * (35 - 15 + 1) * (25 - 6 + 1) values from this PixArray, starting at position [30, 15, 6] (inclusive)
   * and ending at position [40, 35, 25] (inclusive).
   * <p>
   * If the <code>op</code> is {@link PixelOp#PUT} then this method
   * will put the contents of the <code>longs</code> array into this subvolume or subimage.
   * <p>
   * The <code>start</code> and <code>end</code> parameters must be
   * <code>nDim</code>-dimension int arrays (as defined in the Image superclass)
   * giving the start position and end positions of the subvolume.
   * If either of these parameters is <code>null</code> then it will be taken to mean
   * that that complete dimension will be included in the subvolume.
   * <p>
   * The size of the subvolume will be the same as the passed in <code>longs</code> array
   * or as the created <code>longs</code> array if that parameter is <code>null</code>.
   *
   * @param pix   a long[] array.
   * @param start the start position for each dimension. If this parameter is <code>null</code>, then start[i] = 0 for all i.
   * @param end   the end position for each dimension. If this parameter is <code>null</code>, then end[i] = dim[i]-1 for all i.
   * @param op    the pixel operation. If this parameter is <code>null</code>, then {@link PixelOp#GET} is assumed.
   * @return the long[] array.
   * @throws IllegalArgumentException if <code>pix</code> is not a long[] array.
   */
  public Object getPutPix(final Object pix,
                          final int[] start,
                          final int[] end,
                          final PixelOp op)
  {
    // The array type is checked first, so a wrong array fails here with a message naming the image
    // type.
    if ((pix != null) && (!(pix instanceof long[])))
    {
      throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + pix.getClass() + ")");
    }

    return new SubPixArray(pix, this, start, end, op).getPixels();

  } // getPutPix() method

    /**
     * Gets or puts the pixel values in a subvolume or subimage of this image,
     * from data read from a random access file.
     * <p>
     * For example, in a 3-D image with dimensions [dim0, dim1, dim2] calling this method with
     * <pre>
     *   start[0] = 30; end[0] = 40;
     *   start[1] = 15; end[1] = 35;
     *   start[2] =  6; end[2] = 25;
     *   Object pix = getPutPix(<i>null</i>, start, end, PixelOp.GET);
     * </pre>
     * will return a long[] array of (40 - 30 + 1) * (35 - 15 + 1) * (25 - 6 + 1) values from this PixArray, starting at position [30, 15, 6] (inclusive)
     * and ending at position [40, 35, 25] (inclusive).
     * <p>
     * If the <code>op</code> is {@link PixelOp#PUT} then this method
     * will put the contents of the <code>longs</code> array into this subvolume or subimage.
     * <p>
     * The <code>start</code> and <code>end</code> parameters must be
     * <code>nDim</code>-dimension int arrays (as defined in the Image superclass)
     * giving the start position and end positions of the subvolume.
     * If either of these parameters is <code>null</code> then it will be taken to mean
     * that that complete dimension will be included in the subvolume.
     * <p>
     * The size of the subvolume will be the same as the passed in <code>longs</code> array
     * or as the created <code>longs</code> array if that parameter is <code>null</code>.
     *
     * @param pix the long[] array to copy to, or null if one is to be created.
     * @param dataType the PixelDataType of this image.
     * @param raf the random access file to read from or write to.
     * @param byteOrder the byte order of the data in the randomAccessFile.
     * @param offset the offset in bytes of the start of the data in the randomAccessFile.
     * @param nDim the number of dimensions in the image.
     * @param dims the dimensions of the image.
     * @param start the start position for each dimension. If this parameter is <code>null</code>, then start[i] = 0 for all i.
     * @param end   the end position for each dimension. If this parameter is <code>null</code>, then end[i] = dim[i]-1 for all i.
     * @param op    the pixel operation. If this parameter is <code>null</code>, then {@link PixelOp#GET} is assumed.
     * @return the long[] array.
     * @throws IllegalArgumentException if <code>pix</code> is not a long[] array.
     * @throws IOException if there is an I/O error reading the data.
     */
    static Object getPutPix(final Object pix,
                            final PixelDataType dataType,
                            final RandomAccessFile raf,
                            final ByteOrder byteOrder,
                            final int offset,
                            final int nDim,
                            final int[] dims,
                            final int[] start,
                            final int[] end,
                            final PixelOp op) throws IOException
    {
        // This is the same type check as the in-memory version, made before any file access.
        if ((pix != null) && (!(pix instanceof long[])))
        {
            throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + pix.getClass() + ")");
        }

      if (ImageDebug.isOn())
      {
        System.err.println("ImageDebug: created a " + nDim + "-dimension SubLongPixArray with dimensions from:");
        for (int i = 0; i < nDim; i++)
        {
          System.err.println("ImageDebug: " + (start == null ? 0 : start[i]) + ".." + (end == null ? dims[i] - 1 : end[i]));
        }
      }

        return new SubPixArray(pix, dataType, raf, byteOrder, offset, nDim, dims, start, end, op).getPixels();
    } // getPutPix() method

  /**
   * Gets or sets a slice from this image.
   *
   * @param pix   a long[] array.
   * @param slice if <code>pix</code> is <code>null</code>, then a long[] array to contain the get data will be created and
   *              filled sequentially with the pixels from this image starting at element [0, 0, <code>slice</code>, 0, ...].
   *              if <code>pix != null</code> and <code>op == PixelOp.GET</code> then the pixels will be copied sequentially
   *              from this image into the <code>pix</code> array, starting at array element [0, 0, <code>slice</code>, 0, ...]
   *              if <code>pix != null</code> and <code>op == PixelOp.PUT</code> then the pixels in the <code>pix</code> array
   *              will be copied sequentially into this image, starting at image element [0, 0, <code>slice</code>, 0, ...]
   * @param op    the pixel operation. If this parameter is <code>null</code>, then {@link PixelOp#GET} is assumed.
   * @return the long[] array.
   */
  public Object getPutSlice(final Object pix,
                            final int slice,
                            final PixelOp op)
  {
    if ((pix != null) && (!(pix instanceof long[])))
    {
      throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + pix.getClass() + ")");
    }
    if (this.nDim < 2)
    {
      throw new IllegalArgumentException("method getPutSlice() only applicable to images with " +
                                         "dimensionality 2 or higher");
    }
    if ((this.nDim == 2) && (slice != 0))
    {
      throw new IllegalArgumentException("method getPutSlice(int slice) can only be called " +
                                         "with slice = 0 for a 2-D image");
    }

    // The last two dimensions make up one slice of xDim * yDim pixels, and slice s starts at pixel
    // xDim * yDim * s. For a 256 x 256 image, slice 3 starts at 196608.
    int pixOffset = this.dims[this.nDim - 2] * this.dims[this.nDim - 1] * slice;
    long[] slicePix;
    final int xDim = this.dims[this.nDim - 2], yDim = this.dims[this.nDim - 1];
    if (pix == null)
    {
      slicePix = new long[xDim * yDim];
    }
    else
    {
      slicePix = (long[])pix;
      if (slicePix.length != xDim * yDim)
      {
        throw new IllegalArgumentException("supplied array is " +
                                           "of the wrong size for this image; expected " +
                                           (xDim * yDim) + " got " + slicePix.length);
      }
    }
    // now copy the slice
    final long[] myPix = (long[])this.pixels;
    // Any op other than PUT, including null, is treated as GET.
    if (op == PixelOp.PUT)
    {
      // pos2 + i3 counts up by one each step, so both loops copy the slice in storage order, with
      // the last dimension varying fastest.
      for (int i2 = 0; i2 < xDim; i2++)
      {
        int pos2 = i2 * yDim;
        for (int i3 = 0; i3 < yDim; i3++)
        {
          myPix[pixOffset++] = slicePix[pos2 + i3];
        }
      }
    } // if put
    else // get
    {
      for (int i2 = 0; i2 < xDim; i2++)
      {
        int pos2 = i2 * yDim;
        for (int i3 = 0; i3 < yDim; i3++)
        {
          slicePix[pos2 + i3] = myPix[pixOffset++];
        }
      }
    } // else get

    return slicePix;
  } // getPutSlice() method

    /**
     * Gets or sets a slice from an uncompressed image file containing 3-D or higher pixels.
     *
     * @param pix   a long[] array to be filled with the slice.
     * @param dataType the data type of the file.
     * @param slice The slice required. Note the images & dims parameters must
     *              be consistent with this parameter.
     * @param raf  the RandomAccessFile to read from.
     * @param byteOrder the byte ordering of the pixel data in the file.
     * @param offset the offset in bytes of the start of the pixel data in the file.
     * @param nDim the dimensionality of the file.
     * @param dims the dimensions of the file.
     * @param op    {@link PixelOp#GET} or {@link PixelOp#PUT}.
     * @return a long[] array slice corresponding to 2-D image slice number <code>slice</code>.
     * @throws IllegalArgumentException if <code>nDim</code> &lt; 2.
     * @throws IOException if there are I/O errors reading from the file.
     */
    static long[] getPutSlice(final Object pix,
                              final PixelDataType dataType,
                              final int slice,
                              final RandomAccessFile raf,
                              final ByteOrder byteOrder,
                              final int offset,
                              final int nDim,
                              final int[] dims,
                              final PixelOp op)
            throws IOException
    {
        if ((pix != null) && (!(pix instanceof long[])))
        {
            throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + pix.getClass() + ")");
        }
        if (nDim < 2)
        {
            throw new IllegalArgumentException("Method getPutSlice() only applicable to images with " +
                    "dimensionality 2 or higher");
        }
        if ((nDim == 2) && (slice != 0))
        {
            throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called " +
                    "with slice = 0 for a 2-D image");
        }
        final int xDim = dims[nDim - 2], yDim = dims[nDim - 1];
        // The pixel offset is computed in long so that it does not overflow int in large files.
        // For LONG data (8 bytes per pixel), a 256 x 256 image with data at byte 352 has slice 2
        // at 352 + 131072 * 8 = 1048928.
        long dataOffset = (long) xDim * (long) yDim * (long) slice;
        long[] slicePix;
        if (pix == null)
        {
            slicePix = new long[xDim * yDim];
        }
        else
        {
            slicePix = (long[]) pix;
            if (slicePix.length != xDim * yDim)
            {
                throw new IllegalArgumentException("supplied array is " +
                        "of the wrong size for this image; expected " +
                        (xDim * yDim) + " got " + slicePix.length);
            }
        }

        // work out the offset
        long absoluteOffset = (long) offset + dataOffset * dataType.getBitsPerPixel() / 8;

        // now seek to the right position in the file:
        try
        {
          if (ImageDebug.isOn())
          {
            System.err.println("ImageDebug: pixel data starts at byte " + offset + '.');
            System.err.println("ImageDebug: seeking to start of required image data: byte " + absoluteOffset + '.');
          }
          raf.seek(absoluteOffset);
        } // try
        catch (IOException e)
        {
            throw new IOException("cannot seek to start of pixel data at offset " +
                    absoluteOffset + " in file: " + e.getMessage(), e);
        }
        // As with the in-memory version, any op other than PUT reads.
        if (op == PixelOp.PUT)
        {
            try
            {
                // PUT overwrites the slice in place in the file. A file opened read-only fails
                // here, and the message suggests that cause.
                Output.LongArray(slicePix, raf, byteOrder);
            }
            catch (IOException e)
            {
                throw new IOException("I/O error while writing long pixel data; (read-only image?)", e);
            }
        }
        else // get
        {
            try
            {
              Input.LongArray(raf, byteOrder, slicePix);
            } // try
            catch (IOException e)
            {
              throw new IOException("I/O error reading long pixels: " + e.getMessage(), e);
            }

        } // else get

        return slicePix;
    } // getPutSlice() method

  /**
   * Gets or puts the pixels at a specified coordinate in this image.
   *
   * @param coords the pixel coordinates (array index in each dimension starts at 0).
   *               For example, for a 3-D image of dimensions [dim0, dim1, dim2] set coordinates to
   *               {i, j, k} to get the pixel at [i,j,k], set i in the range [0..dim0) etc.
   * @param op     the pixel operation. If this parameter is <code>null</code>, then {@link PixelOp#GET} is assumed.
   * @return the get or put pixel.
   * @throws IllegalArgumentException if putting a value that is not a Long.
   */
  public Object getPutPix(final Object value,
                          final int[] coords,
                          final PixelOp op)
  {
    final Long l;
    final long[] longs = (long[])this.pixels;
    // The coordinate offset is scaled by array elements per pixel to give the index into the
    // long[].
    final int index = pixOffset(coords, this.nDim, this.dims) * this.dataType.getArrayElementsPerPixel();
    // A null op falls through to GET.
    if (op == PixelOp.PUT)
    {
      if (value instanceof Long)
      {
        l = (Long)value;
        longs[index] = l.longValue();
      }
      else
      {
        throw new IllegalArgumentException("cannot put " + value.getClass() + " pixel to a " + this.dataType + " image - use Long");
      }
    }
    else // GET
    {
      // Autoboxing returns the value as a Long, the same type that PUT accepts.
      l = longs[index];
    }

    return l;
  } // getPutPix() method

  /**
   * Gets or sets a pixel at a specific coordinate in an uncompressed image file with 64-bit signed long pixel data.
   *
   * @param value    the value to put.
   * @param byteOrder the byte ordering of the pixel data in the file.
   * @param coords   the coordinates of the pixel required. The array index in each
   *                 dimension starts from 0.
   * @param op       {@link PixelOp#GET} or {@link PixelOp#PUT}.
   * @param raf     the RandomAccessFile to read from.
   * @param nDim the dimensionality of the file.
   * @param dims the dimensions of the file.
   * @param offset the offset in bytes of the start of the pixel data in the file.
   * @return the pixel.
   * @throws IOException if there are I/O errors reading from the file.
   */
  static Object getPutPix(final Object value,
                          final int[] coords,
                          final RandomAccessFile raf,
                          final ByteOrder byteOrder,
                          final int offset,
                          final int nDim,
                          final int[] dims,
                          final PixelOp op)
          throws IOException
  {
    // This positions raf at the pixel. The read or write that follows advances the file pointer by
    // 8 bytes.
    seekToPix(coords, raf, offset, PixelDataType.LONG, nDim, dims);
    try
    {
      final Long l;
      if (op == PixelOp.PUT)
      {
        if (value instanceof Long)
        {
          l = (Long)value;
          Output.Long(l.longValue(), raf, byteOrder);
        }
        else
        {
          // Unlike the in-memory version, a wrong value type is reported as an IOException here,
          // and the catch below wraps it.
          throw new IOException("cannot put " + value.getClass() + " pixel to a " + PixelDataType.LONG + " image - use Long");
        }
      }
      else
      {
        l = Input.Long(raf, byteOrder);
      }
      return l;
    } // try
    catch (IOException e)
    {
      throw new IOException("I/O error in method getPutPix()", e);
    }
  }

    /**
     * Resamples the data from this image.
     * <p>
     * The output length is the input length divided by the ratio, so a ratio greater than 1 is subsampling
     * and a ratio less than 1 is zoom.
     *
     * @param ratio         the sampling ratio: out = in / ratio.
     *                      Output sample positions start at (ratio - 1) / 2 in the source.
     * @param srcBuff       a src array to resample.
     * @param dstBuff       the dst buffer to put the result into - this must have length
     *                      srcLength / ratio (rounded).
     *                      An array of the correct size will be created if this parameter is <code>null</code>
     *                      or of the wrong type or size.
     * @param interpType      the type of interpolation to use. Only used if upsampling (ratio &lt; 1).
     * @param subsampleByType the method to use for subsampling. Only used if downsampling (ratio &gt; 1).
     * @param scaleExact    determines how to do the interpolation.
     *                      If true then the ratio is adjusted so that the output samples
     *                      span the src buffer exactly. If false then the src buffer will be resampled
     *                      by the specified <code>ratio</code>.
     * @return the resampled data as a long[] array. This may or may not be the same Object as the dst buffer, depending
     * on whether the dst buffer was allocated - check using the return type.
     */
    static Object resample(final double ratio,
                           final Object srcBuff,
                           Object dstBuff,
                           final InterpolationType interpType,
                           final SubSampleType subsampleByType,
                           final boolean scaleExact)
    {
      final long[] src = (long[])srcBuff;
      final int srcLen = src.length;
        // With srcLen 10, ratio 3 gives dstLen round(3.33) = 3. With scaleExact the step becomes
        // 10 / 3 = 3.333 so that the samples span the whole source. Ratio 0.4 gives dstLen 25.
        final int dstLen = (int) Math.round((double) srcLen / ratio);
        double scaleRatio = ratio;
        if (scaleExact)
        {
            scaleRatio = (double) srcLen / (double) dstLen;
        }

        // now we must create the result array, if required:
        final long[] result;
        if ((dstBuff == null) || (!(dstBuff instanceof long[])) || (((long[]) dstBuff).length != dstLen))
        {
            result = new long[dstLen];
        }
        else
        {
            result = (long[]) dstBuff;
        }
        // now we do the resampling:
        float srcPos = (float) (scaleRatio - 1.0) * 0.5f;
        // Zoom or subsample is chosen from the rounded lengths, not from the ratio, so a ratio
        // close to 1 that keeps the length falls through to a plain copy. srcPos starts at
        // (scaleRatio - 1) / 2 to centre each output sample on the source pixels it stands for. A
        // ratio of 2 starts at 0.5; a ratio of 0.5 starts at -0.25.
        if (dstLen > srcLen) // zoom
        {
            if (interpType.equals(InterpolationType.NEAREST_NEIGHBOUR))
            {
                for (int i = 0; i < dstLen; i++)
                {
                    // A start of -0.25 rounds to index 0, so the first zoomed sample repeats
                    // src[0].
                    result[i] = src[Math.min(Math.round(srcPos), srcLen - 1)];
                    srcPos += scaleRatio;
                }
            }
            else if (interpType.equals(InterpolationType.LINEAR))
            {
                for (int i = 0; i < dstLen; i++)
                {
                    int srcPos0 = (int) Math.floor(srcPos);
                    int srcPos1 = srcPos0 + 1;

                    // clamp the neighbouring positions to the src range:
                    if (srcPos0 < 0)
                    {
                        // Clamping keeps both neighbours inside the array at the edges. At srcPos
                        // -0.25 both neighbours become 0, and the weighted difference is zero, so
                        // src[0] is used.
                        srcPos0 = 0;
                    }
                    if (srcPos0 >= srcLen)
                    {
                        srcPos0 = srcLen - 1;
                    }
                    if (srcPos1 >= srcLen)
                    {
                        srcPos1 = srcLen - 1;
                    }

                    // For example, src values 10 and 20 at srcPos 3.25 give 10 + 0.25 * 10 = 12.5,
                    // which rounds to 13.
                    result[i] = src[srcPos0] + Math.round((srcPos - srcPos0) * (double) (src[srcPos1] - src[srcPos0]));
                    srcPos += scaleRatio;
                }
            }
            // Sinc
            else if (interpType.equals(InterpolationType.SINC))
            {
                // compute the positions:
                float[] pos = new float[dstLen];
                pos[0] = srcPos;
                for (int i = 1; i < dstLen; i++)
                {
                    pos[i] = (float) (pos[i - 1] + scaleRatio);
                }
                // Positions step by scaleRatio from the same centred start used by the other
                // methods.
                sincInterpolate(src, result, pos);
            } // sinc interpolation
            else
            {
                throw new InternalError("interpolation type " + interpType.toString() + " not implemented in resample()");
            }
        } // zoom
        else if (dstLen < srcLen) // subsample
        {
            if (subsampleByType == null)
            {
                // Subsampling has no default method, so a null type is rejected here.
                throw new IllegalArgumentException("no SubSampleType was specified");
            }
            else if (subsampleByType == SubSampleType.NN)
            {
                for (int i = 0; i < dstLen; i++)
                {
                    int j = Math.round(srcPos);
                    // A rounded position past the end of the source gives 0.
                    if (j < srcLen)
                    {
                        result[i] = src[j];
                    }
                    else
                    {
                        result[i] = 0;
                    }
                    srcPos += scaleRatio;
                }
            }
            else if (subsampleByType == SubSampleType.BY_AVERAGING)
            {
                // now we do the interpolation - just an average unfortunately
                float wt = 0.0f;
                double fsum = 0.0;
                int j = 0;
                float inc = (float) (1.0 / scaleRatio);
                // Each source pixel adds inc = 1 / scaleRatio to the coverage wt. When wt passes
                // 1, the pixel is split between the current and the next output. With ratio 2.5
                // (inc 0.4), the first output is 0.4*s0 + 0.4*s1 + 0.2*s2, and the next output
                // starts with the remaining 0.2*s2.
                for (int i = 0; i < srcLen; i++)
                {
                    wt += inc;
                    if (wt >= 1.0)
                    {
                        wt -= 1.0f;
                        fsum += (double) (inc - wt) * src[i];
                        result[j] = Math.round(fsum);
                        j++;
                        if (j < dstLen)
                        {
                            fsum = (double) wt * src[i];
                        }
                    } // if ready to compute a dst value
                    else // just add in this src value to the sum
                    {
                        fsum += src[i] * (double) inc;
                    }

                } // for each src pixel

                // account for precision error e.g. 4.999 rounds to 4:
                if (j < dstLen)
                {
                    result[j] = Math.round(fsum);
                }
            } // by averaging
            else if (subsampleByType == SubSampleType.LPF)
            {
                // Filtering at the cutoff set by scaleRatio before taking samples removes
                // frequencies that would alias at the new spacing.
                long[] filtered = lowPassFilter(src, scaleRatio);
                // compute the positions:
                float[] pos = new float[dstLen];
                pos[0] = srcPos;
                for (int i = 1; i < dstLen; i++)
                {
                    pos[i] = (float) (pos[i - 1] + scaleRatio);
                }
                sincInterpolate(filtered, result, pos);
            }
            else
            {
                throw new InternalError("subsampling by " + subsampleByType.toString() + " not implemented in LongPixArray.resample()");
            }
        } // subsample
        else // same size
        {
            for (int i = 0; i < dstLen; i++)
            {
                result[i] = src[i];
            }
        } // same size
        return result;
    } // resample() method

    /**
     * Does a low pass filter on a long pixel buffer in preparation
     * for sub-sampling. The filter cuts off at a frequency of 1 / (2 x ratio) -
     * i.e. the Nyquist rate for the sampling interval 1/ratio.
     *
     * @param src   the src array.
     * @param ratio the sub-sampling ratio - the LPF will filter frequencies higher than half of this frequency.
     * @return a long[] array of length src.length with low-pass filtered data.
     */
    private static long[] lowPassFilter(long[] src, double ratio)
    {
        final int len = src.length;

        // now must create the result array:
        long[] tmp = new long[len];
        // A non-positive ratio returns an unfiltered copy.
        if (ratio <= 0.0)
        {
            System.arraycopy(src, 0, tmp, 0, len);
        }
        else
        {
            int jstart = 0;
            for (int i = 0; i < len; i++)
            {
                float sum = 0.0f;
                boolean done = false;
                // The kernel covers |x| <= 3, which is 3 * ratio source pixels each way. i only
                // increases, so source pixels that fall left of the window never come back, and
                // jstart skips them permanently.
                for (int j = jstart; j < len && !done; j++)
                {
                    final float x = (float) ((j - i) / ratio);
                    if (x < -3)
                    {
                        jstart++;
                    }
                    else if (x > 3)
                    {
                        done = true;
                    }
                    else if (x == 0.0f)
                    {
                        sum += src[j];
                    }
                    else
                    {
                        // This window tapers the sinc to zero at the edge of the |x| <= 3 range,
                        // so cutting the kernel off there does not leave a step.
                        final float win = 0.42323f +
                                0.49755f * VolumeInterpolator.qCos((float) (1.0 / 3.0) * x) +
                                0.07922f * VolumeInterpolator.qCos((float) (4.0 / 6.0) * x);
                        sum += src[j] * win * VolumeInterpolator.qSinc(x);
                    }
                }
                // Dividing by ratio keeps the gain near 1, since sinc(j / ratio) sampled at
                // integer j sums to about ratio.
                float fval = (float) (sum / ratio);
                if (fval > (float) Long.MAX_VALUE) // can happen due to rounding errors
                {
                    tmp[i] = Long.MAX_VALUE;
                }
                else if (fval < (float) Long.MIN_VALUE) // can happen due to rounding errors
                {
                    tmp[i] = Long.MIN_VALUE;
                }
                else
                {
                    tmp[i] = StrictMath.round((double) fval);
                }
            }
        } // else

        return tmp;
    } // lowPassFilter() method

  /**
   * Sinc interpolate a buffer of longs.
   *
   * @param src an array of the src values.
   * @param dst an array in which to store the interpolated values, equally spaced according to pos. The length
   *            of this array also determines how many samples will be computed.
   * @param pos a position array (where there is a src element at each integer position).
   *            Each position must be &ge; 0 and &le; src.length - 1.
   *            Note - this array must be the same length as <code>dst</code>.
   */
  static void sincInterpolate(long[] src,
                              long[] dst,
                              float[] pos)
  {
    // i0 plays the same role as jstart in lowPassFilter. This relies on pos increasing with i.
    int i0 = 0;
    int srcLen = src.length;
    int dstLen = dst.length;

    for (int i = 0; i < dstLen; i++)
    {
      double sum = 0.0;
      boolean done = false;
      for (int j = i0; j < srcLen && !done; j++)
      {
        // x is the distance in source samples from pixel j to the target position. Only |x| <= 3
        // contributes.
        float x = j - pos[i];
        if (x < -3)
        {
          i0++;
        }
        else if (x > 3)
        {
          done = true;
        }
        else if (x == 0.0f)
        {
          sum += src[j];
        }
        else
        {
          float win = 0.42323f +
                  0.49755f * VolumeInterpolator.qCos((float) (1.0 / 3.0) * x) +
                  0.07922f * VolumeInterpolator.qCos((float) (4.0 / 6.0) * x);
          // The product is formed in float and only then widened to double before being added to
          // the sum.
          sum += (double) (src[j] * win * VolumeInterpolator.qSinc(x));
        }
      }
      // cope with the range of a long properly:
      if (sum > Long.MAX_VALUE)
      {
        dst[i] = Long.MAX_VALUE;
      }
      else if (sum < Long.MIN_VALUE)
      {
        dst[i] = Long.MIN_VALUE;
      }
      else
      {
        dst[i] = Math.round(sum);
      }
    }
  } // sincInterpolate() method

} // LongPixArray class
