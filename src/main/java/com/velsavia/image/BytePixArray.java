package com.velsavia.image;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A class holding an array of signed byte pixel values.
 * Package-private: intended only for use through PixArray.
 */

class BytePixArray extends PixArray
  {
  /**
   * Creates an image for the specified number of dimensions and the sizes of those dimensions.
   *
   * @param nDim number of dimensions of the image array.
   * @param dims array of image dimension sizes, dims containing
   *             the sizes of the first dimension in dims[0], the second in dims[1], and so on.
   */
  BytePixArray(final int nDim, final int[] dims)
    {
    // A null array is passed on so the superclass allocates a zero-valued one sized from dims; the
    // data type defaults to BYTE through the constructor chain.
    this((byte[])null, nDim, dims);
    }

  /**
   * Creates an image for the specified number of dimensions and the sizes of those dimensions.
   *
   * @param nDim     number of dimensions of the image array.
   * @param dims     array of image dimension sizes, dims containing
   *                 the sizes of the first dimension in dims[0], the second in dims[1], and so on.
   * @param dataType the image pixel type.
   */
  protected BytePixArray(final int nDim, final int[] dims, final PixelDataType dataType)
    {
    // Lets a subclass keep byte storage under a different PixelDataType.
    this((byte[])null, nDim, dims, dataType);
    }

  /**
   * Creates an nD BytePixArray with the supplied pixel array and dimensions.
   * If the pixel array is <code>null</code>, a zero-valued pixel array is created.
   * Note that no copy is made of the supplied pixel array.
   *
   * @param pixels initializing pixel values. May be {@code null}.
   * @param nDim   number of dimensions.
   * @param dims   image size array.
   */
  BytePixArray(final Object pixels, final int nDim, final int[] dims)
    {
    this(pixels, nDim, dims, PixelDataType.BYTE);
    }

  /**
   * Creates an nD BytePixArray with the supplied pixel array and dimensions.
   * If the pixel array is <code>null</code>, a zero-valued pixel array is created.
   * Note that no copy is made of the supplied pixel array.
   *
   * @param pixels   initializing pixel values. May be {@code null}.
   * @param nDim     number of dimensions.
   * @param dims     image size array.
   * @param dataType subclass specification; must be compatible with this class
   */
  protected BytePixArray(final Object pixels, final int nDim, final int[] dims, final PixelDataType dataType)
    {
    super(pixels, nDim, dims, dataType);
    }

  /**
   * Creates an nD BytePixArray from the supplied data stream.
   *
   * @param in   the data stream to read the pixels from.
   * @param nDim number of dimensions.
   * @param dims image size array.
   * @throws IOException if an I/O error occurs, or if there was not
   *                     enough data to create the image with the given dimensions.
   */
  BytePixArray(final DataInputStream in,
               final int nDim,
               final int[] dims)
         throws IOException
    {
    this(in, nDim, dims, PixelDataType.BYTE);
    }

  /**
   * Creates an nD BytePixArray from the supplied data stream.
   *
   * @param in       the data stream to read the pixels from.
   * @param nDim     number of dimensions.
   * @param dims     image size array.
   * @param dataType specification; must be compatible with this class
   * @throws IOException if an I/O error occurs, or if there was not
   *                     enough data to create the image with the given dimensions.
   */
  protected BytePixArray(final DataInputStream in,
                         final int nDim,
                         final int[] dims,
                         final PixelDataType dataType)
         throws IOException
    {
    // The array is allocated first so that readFully below reads exactly as many bytes as the dims
    // and data type call for, and leaves the stream just after them.
    this(nDim, dims, dataType);
    if (ImageDebug.isOn())
      System.err.println("ImageDebug: reading " +
                         this.npixels + " pixels from data stream " + in + ".");
    try
      {
      // readFully either fills the whole array or throws EOFException; a short stream becomes an
      // IOException with the EOF kept as its cause, so callers handle one exception type.
      in.readFully((byte[])this.pixels);
      }
    catch (EOFException eofe)
      {
      throw new IOException("not enough image data", eofe);
      }
    }

  /**
   * Creates an nD BytePixArray from the supplied RandomAccessFile.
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
  BytePixArray(final RandomAccessFile file,
               final int pos,
               final int nDim,
               final int[] dims)
         throws IOException
    {
    this(file, pos, nDim, dims, PixelDataType.BYTE);
    }

  /**
   * Creates an nD BytePixArray from the supplied RandomAccessFile.
   * <p/>
   * Note that the file pointer of the RandomAccessFile is moved by this operation.
   *
   * @param file     the random access file to seek through for the pixels.
   * @param pos      the position in the RandomAccessFile of the start of the image data.
   * @param nDim     number of dimensions.
   * @param dims     image size array.
   * @param dataType subclass specification; must be compatible with this class
   * @throws IOException if an I/O error occurs, or if there was not
   *                     enough data to create the image with the given dimensions.
   */
  protected BytePixArray(final RandomAccessFile file,
                         final int pos,
                         final int nDim,
                         final int[] dims,
                         final PixelDataType dataType)
         throws IOException
    {
    this(nDim, dims, dataType);
    if (ImageDebug.isOn())
      System.err.println("ImageDebug: reading " +
                         this.npixels + " from file.");
    // This check comes after allocation, so a null file still costs a full pixel array before
    // failing.
    if (file == null)
      throw new IOException("null random access file: cannot read pixel data");
    try
      {
      // pos is an int, so image data must start below 2^31 bytes into the file.
      file.seek(pos);
      }
    catch (IOException ioe)
      {
      throw new IOException("error seeking to start of image data",
                            ioe);
      }
    try
      {
      // EOFException is a subclass of IOException, so its catch must stay first or every short
      // read would be reported as a generic read error.
      file.readFully((byte[])this.pixels);
      }
    catch (EOFException eofe)
      {
      throw new IOException("not enough image data", eofe);
      }
    catch (IOException ioe)
      {
      throw new IOException("error reading pixels: " + ioe.getMessage(), ioe);
      }
    }

  @Override
  public long write(BufferedOutputStream out,
                    ByteOrder byteOrder)
         throws IOException
    {
    // Single bytes have no order, so byteOrder is ignored and the array is written as stored. The
    // count returned comes from the pixel count, e.g. 1000 pixels at 8 bits give 8000 / 8 = 1000
    // bytes.
    out.write((byte[])this.pixels, 0, ((byte[])this.pixels).length);
    return this.npixels * this.dataType.getBitsPerPixel() / 8;
    }

  /**
   * Returns the image's histogram.
   * <p>
   * Each pixel is counted in the bin given by its value minus the minimum pixel value;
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

    // One bin per pixel value counted from the minimum, not the range scaled into numBins: with a
    // minimum of -10 a pixel of 5 lands in bin 15. Values past the last bin are clamped into it;
    // nothing clamps the bottom, so numBins must be at least 1 and getMinMax must give the true
    // minimum.
    final int maxBin = h.length - 1;
    final byte[] bytePixels = (byte[])this.pixels;
    for (int p = 0; p < this.npixels; p++)
      {
      // A signed byte runs from -128 to 127, so the shifted value is between 0 and 255 and 256
      // bins hold every value without clamping.
      int secondPartOfBin = (bytePixels[p] - minMax[0]);  // shift to start at the minimum value
      if (secondPartOfBin > maxBin)
        secondPartOfBin = maxBin;
      h[secondPartOfBin]++;
      }

    return h;
    }

  @Override
  public Object getPutPix(Object pixels, int[] lowerCorner, int[] upperCorner, PixelOp op)
    {
    // null is let through for SubPixArray to allocate; any other array that is not byte[] is
    // rejected before any work.
    if ((pixels != null) && !(pixels instanceof byte[]))
      throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image " +
                                         "(" + pixels.getClass() + ")");

    // create a sub-image pixel array for the lower and upper limits requested.
    return new SubPixArray(pixels, this, lowerCorner, upperCorner, op).getPixels();
    }

  /**
   * Gets or puts an nD sub-array of byte pixels belonging to a RandomAccessFile.
   *
   * @param pixels      the pixels to put, or the array in which to return the data.
   * @param dataType    the image data type
   * @param file        the random access file to seek through for the pixels.
   * @param offset      the offset of the start of the image data in the RandomAccessFile.
   * @param nDim        the number of dimensions of the image.
   * @param dims        an array with the size of each dimension (e.g. for a 2D 200x100 image,
   *                    <code>dims = [200, 100]</code>).
   * @param lowerCorner an array with one element for each dimension, representing the first index required
   *                    in the array for that dimension.
   * @param upperCorner as lowerCorner, but value is the end of the range that is required, inclusive at top of range
   *                    (not the number of pixels in each dimension).
   * @param op          the PixelOp to be applied: one of PixelOp.PUT or PixelOp.GET
   * @return a byte array containing the sub-image.
   * @throws java.io.IOException if an IO error occurs.
   */

  static Object getPutPix(final Object pixels,
                          final PixelDataType dataType,
                          final RandomAccessFile file,
                          final int offset,
                          final int nDim,
                          final int[] dims,
                          final int[] lowerCorner,
                          int[] upperCorner,
                          final PixelOp op)
         throws IOException
    {
    if (pixels != null && !(pixels instanceof byte[]))
      throw new IllegalArgumentException("array is of wrong type for " + dataType + " image " +
                                         "(" + pixels.getClass() + ")");

    if (ImageDebug.isOn())
      {
      System.err.println("ImageDebug: created a " + nDim + "-dimension SubBytePixArray with dimensions from:");
      for (int t = 0; t < nDim; t++)
        System.err.println("ImageDebug: " + lowerCorner[t] + ".." + upperCorner[t]);
      }

    // Byte order cannot change single-byte values; LITTLE_ENDIAN only fills the parameter
    // SubPixArray takes.
    return new SubPixArray(pixels, dataType, file, ByteOrder.LITTLE_ENDIAN, offset, nDim, dims, lowerCorner, upperCorner,
                           op).getPixels();
    }

  /**
   * Gets or puts an image slice for an nD byte image.
   * A slice spans the last two dimensions of the image.
   *
   * @param pixels the pixels to put, or the array into which to read the pixels. May be <code>null</code>
   *               for a get, in which case a new array is created.
   * @param slice  the index of the slice.
   *               For 2-D images, <code>slice</code> must be 0.
   * @param op     the PixelOp to be applied: one of PixelOp.PUT or PixelOp.GET
   * @return the slice pixels
   * @throws IllegalArgumentException if the nDim is less that 2; or if nDim is 2 and slice is not 0, or if
   *                                  the <code>pixels</code> is the wrong size/class.
   */
  @Override
  public Object getPutSlice(Object pixels, final int slice, final PixelOp op)
    {
    if ((pixels != null) && !(pixels instanceof byte[]))
      throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image " +
                                         "(" + pixels.getClass() + ")");

    if (this.nDim < 2)
      throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or " +
                                         "higher");
    if (this.nDim == 2 && slice != 0)
      throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

    final int byteDataRowStart;
    final int rowLength;

    // A slice spans the last two dimensions. With dims {4, 3, 2} and one element per pixel, slice
    // 1 starts at index 3 * 2 * 1 = 6 and holds 6 elements.
    rowLength = this.dims[this.nDim - 2];
    final int colLength = this.dims[this.nDim - 1];
    final int nElements = this.dataType.getArrayElementsPerPixel();
    byteDataRowStart = rowLength * colLength * slice * nElements;

    // A null array is replaced by a new one exactly one slice in size.
    if (pixels == null)
      pixels = new byte[rowLength * colLength * nElements];
    // a supplied array must be exactly one slice in size
    else if (((byte[])pixels).length != rowLength * colLength * nElements)
      throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
                                         (rowLength * colLength * nElements) + " bytes, got " + ((byte[])pixels).length + " bytes");


    final byte[] destByte = (byte[])pixels;
    final byte[] srcByte = (byte[])this.pixels;
    int byteDataCursor = byteDataRowStart;
    try
      {
      // PUT copies from the supplied array into the image; destByte is the caller's array in both
      // branches. Its index always equals byteDataCursor - byteDataRowStart, so each branch is one
      // contiguous block copy with a pixel's elements kept adjacent.
      if (op == PixelOp.PUT)
        {
        for (int row = 0; row < rowLength; row += 1)
          {
          final int destRowStart = row * colLength;
          for (int col = 0; col < colLength; col += 1)
            {
            for (int pix = 0; pix < nElements; pix += 1)
              srcByte[byteDataCursor++] =
                        destByte[(destRowStart + col) * nElements + pix];
            }
          } // end row
        return pixels;
        }
      else
        {
        for (int row = 0; row < rowLength; row += 1)
          {
          final int destRowStart = row * colLength;
          for (int col = 0; col < colLength; col += 1)
            {
            for (int pix = 0; pix < nElements; pix += 1)
              destByte[(destRowStart + col) * nElements + pix] = srcByte[byteDataCursor++];
            }
          } // end row
        return pixels;
        }
      }
    catch (ArrayIndexOutOfBoundsException ae)
      {
      throw new IllegalArgumentException("supplied slice array is not big enough for this image");
      }
    } // end getPutSlice()

  /**
   * Gets or puts an image slice for an nD image stored in a RandomAccessFile.
   * A slice spans the last two dimensions of the image.
   *
   * @param array       the array to put to or get from. May be <code>null</code>,
   *                    in which case a new array is created.
   * @param dataType    the image data type
   * @param slice       the index of the slice.
   *                    For 2-D images, <code>slice</code> must be 0.
   * @param file        the random access file to use with reads and writes.
   * @param offset      the offset in the file of the start of the image data.
   * @param nDim        the number of dimensions of the image.
   * @param dims        the dimensions of the image.
   * @param op          the PixelOp (get or put) to be applied to the array.
   * @return the array that was written or read.
   * @throws java.io.IOException if an I/O error occurs.
   */
  static byte[] getPutSlice(final Object array,
                            final PixelDataType dataType,
                            final int slice,
                            final RandomAccessFile file,
                            final int offset,
                            final int nDim,
                            final int[] dims,
                            final PixelOp op)
         throws IOException
    {
    if ((array != null) && !(array instanceof byte[]))
      throw new IllegalArgumentException("array is of wrong type for " + dataType + " image " +
                                         "(" + array.getClass() + ")");

    if (nDim < 2)
      throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or " +
                                         "higher");
    if (nDim == 2 && slice != 0)
      throw new IllegalArgumentException("method getPutSlice(int) can only be called with slice = 0 " +
                                         "for a 2-D image");

    final int rowLength = dims[nDim - 2];
    final int colLength = dims[nDim - 1];
    // Long arithmetic keeps the start of later slices from overflowing int. This counts pixels,
    // not bytes; the byte offset is formed at the seek below.
    final long byteDataRowStart = ((long)rowLength) * ((long)colLength) * slice;
    long byteDataColOffset = byteDataRowStart;

    byte[] byteArray = null;
    // A supplied array is not checked against the slice size: write and readFully transfer its
    // whole length.
    if (array == null)
      byteArray = new byte[rowLength * colLength * dataType.getArrayElementsPerPixel()];
    else
      byteArray = (byte[])array;

    try
      {
      // Example: 256 x 256 slices at 8 bits per pixel, slice 2 and offset 100 seek to 100 + 131072
      // * 8 / 8 = 131172.
      final long seekTo = offset + byteDataColOffset * dataType.getBitsPerPixel() / 8;
      if (ImageDebug.isOn())
        {
        System.err.println("ImageDebug: pixel data starts at byte " + offset + ".");
        System.err.println("ImageDebug: seeking to start of required image data in BytePixArray.getPutSlice: byte " +
                           seekTo + ".");
        }
      file.seek(seekTo);
      }
    catch (IOException e)
      {
      throw new IOException("cannot seek to start of pixel data: " + e.getMessage(), e);
      }

    try
      {
      if (op == PixelOp.PUT)
        {
        if (ImageDebug.isOn())
          System.err.println("ImageDebug: writing byte data.");
        file.write(byteArray);
        }

      else // operation is GET
        {
        if (ImageDebug.isOn())
          System.err.println("ImageDebug: reading byte data.");
        file.readFully(byteArray);
        }
      }

    catch (ArrayIndexOutOfBoundsException ae)
      {
      throw new IllegalArgumentException("supplied array is of the wrong size for this image");
      }
    catch (EOFException e)
      {
      throw new IOException("I/O error reading byte pixels: not enough image data", e);
      }
    catch (IOException ioe)
      {
      throw new IOException("I/O error reading byte pixels: " + ioe.getMessage(), ioe);
      }

    return byteArray;
    }

  @Override
  public Object getPutPix(Object pixels,
                          final int[] position,
                          final PixelOp op)
    {
    // pixOffset gives a pixel number; multiplying by the elements per pixel turns it into the
    // index of that pixel's first array element. Only that one element is read or written.
    int pixIndex = PixArray.pixOffset(position, this.nDim, this.dims) * this.dataType.getArrayElementsPerPixel();
    if (op == PixelOp.PUT)
      {
      if (!(pixels instanceof Byte))
        throw new IllegalArgumentException("cannot put " + pixels.getClass() +
                                           " pixel to a " + this.dataType + " image - use Byte");
      // The chained assignment stores the byte and hands the stored value back, boxed as a Byte,
      // as the return value.
      pixels =
        ((byte[])this.pixels)[pixIndex] = ((Byte)pixels).byteValue();
      }
    else
      pixels = ((byte[])this.pixels)[pixIndex];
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
   * @param operation       the PixelOp to be applied: one of PixelOp.PUT or PixelOp.GET
   * @return the pixel value as a Byte.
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
    // seekToPix positions the file at the pixel; the single byte transferred below lands there and
    // moves the pointer on by one.
    PixArray.seekToPix(pos, file, offset, PixelDataType.BYTE, numberOfDims, dimensionArray);

    Object myPixels;
    try
      {
      if (operation == PixelOp.PUT)
        {
        if (!(pixels instanceof Byte))
          throw new IllegalArgumentException("cannot put " + pixels.getClass() +
                                             " pixel to a " + PixelDataType.BYTE + " image - use Byte");
        myPixels = pixels;
        file.writeByte(((Byte)pixels).byteValue());
        }
      else
        {
        myPixels = file.readByte();
        }
      }
    catch (EOFException eofe)
      {
      throw new IOException("unexpected end-of-file while reading byte pixels");
      }
    catch (IOException ioe)
      {
      throw new IOException("I/O error; (read-only image?)", ioe);
      }

    return myPixels;
    }

  // ==================================== resample methods ========================================

  /**
   * Resamples a 1-D array of byte pixels by the given factor.
   * Also used by UBytePixArray.
   */
  @SuppressWarnings("SameParameterValue")
  static Object resample(final double dFactor,
                         final Object pixels,
                         Object scaledPixels,
                         final InterpolationType intType,
                         final SubSampleType subSampleType,
                         final boolean exactRatio)
    {
    // The whole array is handled as one 1-D line.
    final byte[] srcPixel = (byte[])pixels;
    final int srcImagePixels = srcPixel.length;

    // Destination length is the source length over the factor, rounded: 10 pixels at factor 3 give
    // 3. With exactRatio the factor becomes 10 / 3 = 3.333, so the output samples span the whole
    // source.
    int destImagePixels = (int)(Math.round((double)srcImagePixels / dFactor));
    double factor = dFactor;
    if (exactRatio)
      factor = (double)srcImagePixels / (double)destImagePixels;

    // if we've been given array of the correct size, use it, otherwise create a new one
    final byte[] destPixel;
    // A caller's array is reused only at exactly the right length; otherwise a new one is made, so
    // callers must use the returned array.
    if (scaledPixels != null && scaledPixels instanceof byte[] && ((byte[])scaledPixels).length == destImagePixels)
      destPixel = (byte[])scaledPixels;
    else
      destPixel = new byte[destImagePixels];

    // (factor - 1) / 2 is where the centre of the first output sample falls in source coordinates:
    // factor 3 gives 1.0, the middle of source pixels 0 to 2; factor 0.5 gives -0.25.
    float sampleIndex = (float)((factor - 1.0) * 0.5f);  // centre of the first destination sample
    if (destImagePixels > srcImagePixels)  // upsample by interpolation
      {
      if (intType.equals(InterpolationType.NEAREST_NEIGHBOUR))
        {
        for (int t = 0; t < destImagePixels; t++)
          {
          // Math.round(float) rounds halves up, and upsampling starts above -0.5, so the first
          // sample maps to index 0, never -1.
          destPixel[t] = srcPixel[Math.min(Math.round(sampleIndex), srcImagePixels - 1)];
          sampleIndex = (float)(sampleIndex + factor);
          }
        }

      else if (intType.equals(InterpolationType.LINEAR))
        {
        for (int t = 0; t < destImagePixels; t++)
          {
          // Clamping keeps both indices inside the source; at the right edge both become the last
          // pixel, so that value is held.
          int lowerIndex = (int)Math.floor(sampleIndex);
          int upperIndex = lowerIndex + 1;
          // shouldn't be out of range
          if (lowerIndex < 0)
            lowerIndex = 0;
          if (lowerIndex >= srcImagePixels)
            lowerIndex = srcImagePixels - 1;
          if (upperIndex >= srcImagePixels)
            upperIndex = srcImagePixels - 1;

          float fraction = sampleIndex - lowerIndex;
          int lowerPixValue = (int)srcPixel[lowerIndex];
          int upperPixValue = (int)srcPixel[upperIndex];
          destPixel[t] = (byte)Math.round(lowerPixValue + (fraction * (upperPixValue - lowerPixValue)));

          sampleIndex = (float)(sampleIndex + factor);
          }
        }

      else if (intType.equals(InterpolationType.SINC))
        {
        // sincInterpolate takes explicit source positions; they are stepped as in the other
        // branches and so are ascending, which sincInterpolate relies on.
        final float[] indices = new float[destImagePixels];
        indices[0] = sampleIndex;
        for (int ind = 1; ind < destImagePixels; ind++)
          indices[ind] = (float)(indices[ind - 1] + factor);
        BytePixArray.sincInterpolate(srcPixel, destPixel, indices);

        }
      else
        throw new InternalError("interpolation type " + intType.toString() +
                                " not implemented in resample()");

      }

    else if (destImagePixels < srcImagePixels) // subs-ample
      {
      // Only subsampling needs a SubSampleType; upsampling and straight copies accept null.
      if (subSampleType == null)
        throw new IllegalArgumentException("no SubSampleType was specified");
      if (subSampleType == SubSampleType.NN)     // subsample by nearest neighbour
        {
        for (int t = 0; t < destImagePixels; t++)
          {
          // A rounded position past the end of the source gives 0 rather than an exception.
          int chunkTopIndex = Math.round(sampleIndex);
          if (chunkTopIndex < srcImagePixels)
            destPixel[t] = srcPixel[chunkTopIndex];
          else
            destPixel[t] = (byte)0;
          sampleIndex = (float)(sampleIndex + factor);
          }
        }

      else if (subSampleType == SubSampleType.BY_AVERAGING)      // subsample averaging
        {
        // Each source pixel carries weight 1/factor and remain tracks how much of the current
        // output is filled. A source pixel crossing a boundary is split: avSize - remain finishes
        // this output and remain starts the next. At factor 2.5 the weights are 0.4, 0.4, then 0.2
        // and 0.2 for the third pixel, so each output's weights sum to 1.
        float remain = 0f;
        int sdIndex = 0;
        float sum = 0;

        final float avSize = (float)(1.0 / factor);
        for (int t = 0; t < srcImagePixels; t++)
          {
          remain = remain + avSize;
          if (remain >= 1.0)
            {
            remain = remain - 1.0f;
            sum += srcPixel[t] * (avSize - remain);
            destPixel[sdIndex] = (byte)Math.round(sum);
            sdIndex++;
            // No carry-over is started once the last output has been written.
            if (sdIndex < destImagePixels)
              sum = srcPixel[t] * remain;
            }
          else
            sum += srcPixel[t] * avSize;
          }
        // A partly filled last output, such as one left by float drift in remain, is still
        // written.
        if (sdIndex < destImagePixels)
          destPixel[sdIndex] = (byte)Math.round(sum);
        }

      else if (subSampleType == SubSampleType.LPF)      // low-pass filter, then sinc interpolate at the new positions
        {
        // Filtering is done at source resolution, with the cut-off scaled by factor, before
        // sampling at the new positions.
        final byte[] newPixel = lowPassFilter(srcPixel, factor);  // LPF at original resolution before subsampling

        // interpolate the new pixels values
        final float[] indices = new float[destImagePixels];
        indices[0] = sampleIndex;
        for (int ind = 1; ind < destImagePixels; ind++)
          indices[ind] = (float)(indices[ind - 1] + factor);
        BytePixArray.sincInterpolate(newPixel, destPixel, indices);

        }
      else
        throw new InternalError("subsampling by " + subSampleType.toString() +
                                " not implemented in ShortPixArray.resample()");

      }
    else  // else just copy the pixels
      {
      // Any factor whose rounded length equals the source length ends here: 10 pixels at factor
      // 1.04 round to 10 and are copied unchanged.
      for (int i = 0; i < destImagePixels; i++)
        destPixel[i] = srcPixel[i];
      }

    return destPixel;
    } // end resample()

  /**
   * Low pass filters 1-D data by convolving with a windowed sinc kernel.
   *
   * @param srcPixel The pixels to be filtered.
   * @param factor   The filter cut-off (is Nyquist rate when this factor is 1.0).
   * @return the filtered pixels.
   */
  static private byte[] lowPassFilter(final byte[] srcPixel,
                                      final double factor)
    {
    final int srcImagePixels = srcPixel.length;
    final byte[] destPixel = new byte[srcImagePixels];

    // A non-positive factor would flip the kernel or divide by zero, so the input is returned as a
    // copy.
    if (factor <= 0.0) // strictly an error, but allow lpf to return original image
      {
      System.arraycopy(srcPixel, 0,
                       destPixel, 0,
                       srcImagePixels);
      return destPixel;
      }

    // The kernel reaches 3 units each side in the scaled distance (j - i) / factor, i.e. 3 *
    // factor source pixels: factor 2 gives 6 each side.
    final int pixelsInFilter = 3;   // each side of a point
    float pixelIndex = 0.0f;
    int pixFilterStart = 0;   // first source index that may still lie inside the filter
    for (int i = 0; i < srcImagePixels; i++)
      {
      float pixelValue = 0.0f;

      boolean tooLow = false;
      // Distance grows with j, so the loop stops at the first source past the kernel.
      // pixFilterStart only grows, because a source behind the kernel for output i is behind it
      // for every later i too.
      for (int j = pixFilterStart; j < srcImagePixels && tooLow == false; j++)
        {
        pixelIndex = (float)((float)(j - i) / factor);
        if (pixelIndex < -pixelsInFilter)  // before the filter: advance the start
          pixFilterStart++;
        else if (pixelIndex > pixelsInFilter)
          tooLow = true;
        else if (pixelIndex == 0f)
          pixelValue += srcPixel[j];
        else
          {
          final float intMul = 0.423230f + 0.497550f * VolumeInterpolator.qCos(pixelIndex * 0.33333333f) +
                               0.079220f * VolumeInterpolator.qCos(pixelIndex * 0.66666667f);
          pixelValue += (float)srcPixel[j] * intMul * VolumeInterpolator.qSinc(pixelIndex);
          }
        }
      // The kernel is stretched by factor, so its weights sum to roughly factor; dividing brings
      // the gain back near 1.
      pixelValue = (float)(pixelValue / factor);

      // Sinc ringing can overshoot the input range, so results are clamped to the signed byte
      // limits before the cast.
      if (pixelValue > 127)
        destPixel[i] = (byte)127;
      else if (pixelValue < -128)
        destPixel[i] = (byte)-128;
      else
        destPixel[i] = (byte)Math.round(pixelValue);

      } // end i loop

    return destPixel;
    } // end lowPassFilter

  /**
   * sinc interpolates a data array
   */
  static void sincInterpolate(final byte[] srcPixel,
                              final byte[] destPixel,
                              final float[] indices)
    {
    // indices holds each output's position in source coordinates and must be non-decreasing, since
    // pixFilterStart never moves back.
    final int srcImagePixels = srcPixel.length;
    final int destImagePixels = destPixel.length;

    int pixFilterStart = 0;   // first source index that may still lie inside the filter
    final int pixelsInFilter = 3;   // each side of a point
    float pixelIndex = 0.0f;

    for (int i = 0; i < destImagePixels; i++)
      {
      float pixelValue = 0.0f;

      boolean tooLow = false;
      for (int j = pixFilterStart; j < srcImagePixels && tooLow == false; j++)
        {
        // Distance is in unscaled source pixels here, so unlike lowPassFilter no gain correction
        // follows.
        pixelIndex = j - indices[i];
        if (pixelIndex < -pixelsInFilter)  // before the filter: advance the start
          pixFilterStart++;
        else if (pixelIndex > pixelsInFilter)
          tooLow = true;
        else if (pixelIndex == 0f)
          pixelValue += srcPixel[j];
        else
          {
          final float intMul = 0.423230f + 0.497550f * VolumeInterpolator.qCos(pixelIndex * 0.33333333f) +
                               0.079220f * VolumeInterpolator.qCos(pixelIndex * 0.66666667f);

          pixelValue += (float)srcPixel[j] * intMul * VolumeInterpolator.qSinc(pixelIndex);
          }
        }
      // Clamped for the same ringing overshoot as in lowPassFilter.
      if (pixelValue > 127)
        destPixel[i] = (byte)127;
      else if (pixelValue < -128)
        destPixel[i] = (byte)-128;
      else
        destPixel[i] = (byte)Math.round(pixelValue);

      } // end i loop
    }
  }
