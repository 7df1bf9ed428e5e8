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
 * Holds pixel data of the int type for a Java image.
 */
class IntPixArray extends PixArray
  {

  // Constructors

  /**
   * Sets up a pixel array of ints with the given number of dimensions.
   *
   * @param nDim the number of dimensions.
   * @param dims the number of pixels in each dimension.
   */
  IntPixArray(int nDim,
              int dims[])
    {
    // With null pixels the superclass supplies the buffer. The stream and file constructors rely
    // on this, because they cast this.pixels to int[] and fill it.
    this((int[])null, nDim, dims, PixelDataType.INT);
    }

  /**
   * Sets up a pixel array of the specified data type with the given number of dimensions.
   *
   * @param nDim     the number of dimensions.
   * @param dims     the number of pixels in each dimension.
   * @param dataType the data type of the pixel data.
   */
  protected IntPixArray(int nDim,
                        int dims[],
                        final PixelDataType dataType)
    {
    this((int[])null, nDim, dims, dataType);
    }


  /**
   * Sets up an array of ints from a source array of pixels with the given number of dimensions and data.
   *
   * @param pixels the source array of pixels (must be a suitable type for the data),
   *               or null.
   * @param nDim   the number of dimensions.
   * @param dims   the number of pixels in each dimension.
   */
  IntPixArray(Object pixels,
              int nDim,
              int dims[])
    {
    this(pixels, nDim, dims, PixelDataType.INT);
    }


  /**
   * Sets up an array of ints from a source array of pixels with the given number of dimensions and data.
   *
   * @param pixels  the source array of pixels (must be a suitable type for the data),
   *                or null.
   * @param nDim    the number of dimensions.
   * @param dims    the number of pixels in each dimension.
   * @param dataType the data type of the pixel data.
   */
  protected IntPixArray(Object pixels,
                        int nDim,
                        int dims[],
                        final PixelDataType dataType)
    {
    super(pixels, nDim, dims, dataType);
    }


  /**
   * Sets up an array of ints, reading from a data stream with the given number of dimensions and data.
   *
   * @param inStream  a stream to read from.
   * @param byteOrder the byte order of the data to read.
   * @param nDim      the number of dimensions.
   * @param dims      the number of pixels in each dimension.
   * @throws IOException if there was an error reading from the data stream, or end-of-data was reached.
   */
  IntPixArray(DataInputStream inStream,
              ByteOrder byteOrder,
              int nDim,
              int dims[])
       throws IOException
    {
    this(inStream, byteOrder, nDim, dims, PixelDataType.INT);
    }

  /**
   * Sets up an array of ints, reading from a data stream with the given number of dimensions and data.
   *
   * @param inStream  a stream to read from.
   * @param byteOrder the byte order of the data to read.
   * @param nDim      the number of dimensions.
   * @param dims      the number of pixels in each dimension.
   * @param dataType  the data type of the pixel data.
   * @throws IOException if there was an error reading from the data stream, or end-of-data was reached.
   */
  protected IntPixArray(DataInputStream inStream,
                        ByteOrder byteOrder,
                        int nDim,
                        int dims[],
                        final PixelDataType dataType)
       throws IOException
    {
    this(nDim, dims, dataType);

    if (ImageDebug.isOn())
      System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");

    try
      {
      // This fills exactly npixels ints. An early end of data is reported as an IOException with
      // its own message rather than as an EOFException.
      Input.IntArray(inStream, byteOrder, (int[])this.pixels);
      }
    catch (EOFException eofe)
      {
      throw new IOException("unexpected end-of-data while reading int pixels");
      }
    catch (IOException ioe)
      {
      throw new IOException("I/O error reading pixels: " + ioe.getMessage(), ioe);
      }
    }

  /**
   * Sets up an array of ints, reading from an already open input file with a given byte order,
   * data offset and data.
   *
   * @param inFile    already open file to read from.
   * @param byteOrder the byte order of the data to read.
   * @param offset    the offset in bytes from the beginning of the file to the start of the pixel data.
   * @param nDim      the number of dimensions.
   * @param dims      the number of pixels in each dimension.
   * @throws IOException if there was an I/O error reading the data, end-of-file was reached, or the
   *                     file offset could not be set.
   */
  IntPixArray(RandomAccessFile inFile,
              ByteOrder byteOrder,
              int offset,
              int nDim,
              int[] dims)
       throws IOException
    {
    this(inFile, byteOrder, offset, nDim, dims, PixelDataType.INT);
    }

  /**
   * Sets up an array of ints, reading from an already open input file with a given byte order,
   * data offset and data.
   *
   * @param inFile    already open file to read from.
   * @param byteOrder the byte order of the data to read.
   * @param offset    the offset in bytes from the beginning of the file to the start of the pixel data.
   * @param nDim      the number of dimensions.
   * @param dims      the number of pixels in each dimension.
   * @param dataType  the data type of the pixel data.
   * @throws IOException if there was an I/O error reading the data, end-of-file was reached, or the
   *                     file offset could not be set.
   */
  protected IntPixArray(RandomAccessFile inFile,
                        ByteOrder byteOrder,
                        int offset,
                        int nDim,
                        int[] dims,
                        final PixelDataType dataType)
       throws IOException
    {
    this(nDim, dims, dataType);

    if (ImageDebug.isOn())
      System.err.println("ImageDebug: reading " + this.npixels + " from file.");

    // This is checked after allocation, so a null file still fails before any seek or read.
    if (inFile == null)
      throw new IOException("null randomAccessFile: cannot read pixel data");

    try
      {
      // The offset is an int, so the pixel data must start within the first Integer.MAX_VALUE
      // bytes of the file.
      inFile.seek(offset);
      }
    catch (IOException ioError)
      {
      throw new IOException("error seeking to start of image data");
      }

    try
      {
      Input.IntArray(inFile, byteOrder, (int[])this.pixels);
      }
    catch (EOFException eofe)
      {
      throw new IOException("unexpected end-of-file while reading int pixels");
      }
    catch (IOException ioe)
      {
      throw new IOException("I/O error reading int pixels: " + ioe.getMessage(), ioe);
      }

    }


  // Other methods

  /**
   * Write the pixels of the array to an output stream.
   *
   * @param outStream the output stream to write to.
   * @param byteOrder the byte order to write with (usually BIG-ENDIAN or LITTLE-ENDIAN).
   * @return the number of bytes written.
   * @throws IOException if an I/O error occurred during the write.
   */
  @Override
  public long write(BufferedOutputStream outStream,
                    ByteOrder byteOrder)
       throws IOException
    {
    // The returned count is in bytes, not pixels.
    return Output.IntArray((int[])this.pixels, outStream, byteOrder);
    }

  /**
   * Gets the histogram of the pixels.
   * <p>
   * The histogram is an int array the size of the number of bins requested, with one bin per pixel value
   * starting at the minimum pixel value.
   * <p>
   * For example, if the nBins = 510, then the histogram will be structured as follows:
   * <pre>
   *     histo[0] = number of pixels with value min,
   *     histo[1] = number of pixels with value min+1,
   *     histo[2] = number of pixels with value min+2,
   *     ...etc..
   * </pre>
   *
   * @param nBins the number of bins of the histogram.
   * @return the histogram. The histogram is truncated so that the final bin (histo[nBins-1]) contains any pixels with
   *         values greater than or equal to min+nBins-1.
   * @throws InvalidImageException if the histogram could not be computed.
   */
  @Override
  public int[] getHisto(final int nBins)
          throws InvalidImageException
    {
    // get the minimum and maximum pixel values in the image
    int[] minMax = this.getMinMax();

    // Bin n counts pixels with value min+n, and every value at or above min+nBins-1 lands in the
    // last bin. For example, with min = -5 and nBins = 10, a pixel of -5 goes to bin 0, 3 goes to
    // bin 8, and 100 goes to bin 9.
    int[] histo = new int[nBins];

    // get the maximum bin
    int maxBin = histo.length - 1;  // histo.length == nBins

    // set up bins from the pixels
    int[] pix = (int[])this.pixels;
    int binNum;
    for (int i = 0; i < this.npixels; i++)
      {
      // This is never negative, because minMax[0] is the smallest pixel value.
      binNum = pix[i] - minMax[0];
      if (binNum > maxBin) // truncate if above max bin
        binNum = maxBin;
      ++histo[binNum];
      }

    return histo;
    }

  /**
   * Gets or puts a sub-set of an image's pixels as a 1-D or 2-D array.
   *
   * @param pixels      the pixel buffer to hold the pixels, or null
   * @param subSliceMin minimum sub-slice to get or put
   * @param subSliceMax maximum sub-slice to get or put
   * @param op          either PIX_GET or PIX_PUT
   */
  @Override
  public Object getPutPix(Object pixels,
                          int[] subSliceMin,
                          int[] subSliceMax,
                          PixelOp op)
    {
    // first check that the object to put is the right type:
    if (pixels != null)
      {
      if (!(pixels instanceof int[]))
        throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + pixels.getClass() + ")");
      }
    return new SubPixArray(pixels, this, subSliceMin, subSliceMax, op).getPixels();
    }

  /**
   * Gets or puts hyper-slices of pixels from or into an int image held on disk.
   *
   * @param pixels      the data buffer to get / put pixels that satisfy the selection criteria, or null
   *                    if the method is to allocate one of the correct size and return it.
   * @param dataType    the data type of the image.
   * @param file        the file where the image pixels are held.
   * @param byteOrder   the ByteOrder of the data in the file.
   * @param dataOffset  offset to the pixel data in the file.
   * @param nDim        the number of dimensions of the image.
   * @param dims        the dimensions of the image.
   * @param subSliceMin minimum sub-slice to get or put
   * @param subSliceMax maximum sub-slices to get or put
   * @param op          either PIX_GET or PIX_PUT
   * @return array of the pixels.
   * @throws IOException if an I/O error occurs while reading or writing from the file.
   */
  static Object getPutPix(Object pixels,
                          final PixelDataType dataType,
                          RandomAccessFile file,
                          ByteOrder byteOrder,
                          int dataOffset,
                          int nDim,
                          int[] dims,
                          int[] subSliceMin,
                          int[] subSliceMax,
                          PixelOp op)
          throws IOException
    {
    // first check that the object to put is the right type:
    if (pixels != null)
      {
      if (!(pixels instanceof int[]))
        throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + pixels.getClass() + ")");
      }

    if (ImageDebug.isOn())
      {
      System.err.println("ImageDebug: created a " + nDim + "-dimension SubIntPixArray with dimensions from:");
      for (int i = 0; i < nDim; i++)
        System.err.println("ImageDebug: " + subSliceMin[i] + ".." + subSliceMax[i]);
      }

    // The cast is valid because non-null buffers were type-checked above.
    return new SubPixArray((int[])pixels, dataType, file, byteOrder, dataOffset, nDim, dims, subSliceMin, subSliceMax, op).getPixels();
    }

  /**
   * Gets or puts pixels from a single phony 2-D slice.
   * <p>
   * This phony slice is the nRows x nCols image through which the supplied slice number passes.
   * If the dimensionality of the image is 2, the only allowed slice number is 0.
   *
   * @param pixels the pixel buffer to get or put the pixels (matching the image data type), or null
   *               if the method is to allocate one of the correct size and return it.
   * @param slice  the phony slice to get.
   * @param op     either PIX_GET or PIX_PUT.
   */
  @Override
  public Object getPutSlice(Object pixels, int slice, PixelOp op)
    {
    // first check that the object to put is the right type:
    if (pixels != null)
      {
      if (!(pixels instanceof int[]))
        throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + pixels.getClass() + ")");
      }

    // A slice is an nRows x nCols plane taken from the last two dimensions, so at least two
    // dimensions are needed.
    if (this.nDim < 2)
      throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");

    if (this.nDim == 2)
      {
      if (slice != 0)
        throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");
      }

    // The slice number counts over all leading dimensions together. For example, with dims
    // {3,4,5,6} a slice is 5x6 = 30 pixels, slices run from 0 to 11, and slice 7 starts at pixel
    // 210.
    int nRows = this.dims[this.nDim - 2];
    int nCols = this.dims[this.nDim - 1];
    int i = nRows * nCols * slice;  // the (0-based) sequence number of the pixel in the image

    // make an input output array of the correct size if necessary:
    int[] buf = null;
    if (pixels == null)
      buf = new int[nRows * nCols];
    else
      {
      buf = (int[])pixels;
      // A caller-supplied buffer must hold exactly one slice. It is never resized.
      if (buf.length != nRows * nCols)
        throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected "
                + (nRows * nCols) + " ints, got " + buf.length + " ints");
      }

    int[] pix = (int[])this.pixels;
    if (op == PixelOp.PUT)
      {
      // The slice is contiguous in row-major order, so k + x walks the buffer in step with i.
      for (int y = 0; y < nRows; y++)
        for (int x = 0, k = y * nCols; x < nCols; x++)
          pix[i++] = buf[k + x];
      }
    else // op == PIX_GET
      {
      for (int y = 0; y < nRows; y++)
        for (int x = 0, k = y * nCols; x < nCols; x++)
          buf[k + x] = pix[i++];
      }

    return buf;
    }

  /**
   * Gets or puts pixels from a single phony slice, reading or writing from a file.
   * <p>
   * This phony slice is the nRows x nCols image through which the supplied slice number passes.
   *
   * @param pixels    the data buffer to hold pixels that satisfy the selection criteria, or null
   *                  if the method is to allocate one and return it.
   * @param dataType  the data type of the image (matches pixels).
   * @param slice     the (0-based) phony slice to get or put.
   * @param file      file where the pixels are to be read/written.
   * @param byteOrder byte order of the data to read or write.
   * @param dataOffset the offset in bytes from the start of the file to the image pixel data.
   * @param nDim      the dimensionality of the image.
   * @param dims      the dimensions of the image.
   * @param op        either PIX_PUT or PIX_GET.
   * @throws IOException if an I/O error occurs during the operation, or end-of-data is reached.
   */
  static int[] getPutSlice(Object pixels,
                           final PixelDataType dataType,
                           int slice,
                           RandomAccessFile file,
                           ByteOrder byteOrder,
                           int dataOffset,
                           int nDim,
                           int dims[],
                           PixelOp op)
          throws IOException
    {
    // first check that the object to put is the right type:
    if (pixels != null)
      {
      if (!(pixels instanceof int[]))
        throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + pixels.getClass() + ")");
      }

    if (nDim < 2)
      throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");

    if (nDim == 2)
      {
      if (slice != 0)
        throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");
      }

    int nRows = dims[nDim - 2];
    int nCols = dims[nDim - 1];
    // This uses long arithmetic because slice x rows x cols can exceed the int range in a large
    // file. For example, 512 x 512 x 10000 = 2,621,440,000.
    final long dataPerSlice = (long)nRows * (long)nCols;  // number of data samples (e.g. pixels) per phony slice
    long i = (long)slice * dataPerSlice;       // data to skip from beginning of file to beginning of slice

    // make an input output array of the correct size if necessary:
    int[] buf = null;
    if (pixels == null)
      buf = new int[nRows * nCols];
    else
      {
      buf = (int[])pixels;
      if (buf.length != nRows * nCols)
        throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected "
                + (nRows * nCols) + " ints, got " + buf.length + " ints");
      }

    // find the offset into the file to get or put the required phony slice:
    long byteOffset = dataOffset + i * (long)dataType.getBitsPerPixel() / 8L;

    try // skip to required position in file:
      {
      if (ImageDebug.isOn())
        System.err.println("ImageDebug: pixel data starts at byte " + dataOffset + ".");
      if (ImageDebug.isOn())
        System.err.println("ImageDebug: seeking to start of required image data: byte " + byteOffset + ".");
      file.seek(byteOffset);
      }
    catch (java.io.IOException e)
      {
      throw new IOException("cannot seek to start of pixel data at offset " + byteOffset + " in file: " + e.getMessage(), e);
      }

    // now read or write the data
    if (op == PixelOp.PUT)
      {
      try
        {
        // The caller's buffer is written exactly as given, starting at the seek position.
        Output.IntArray(buf, file, byteOrder);
        }
      catch (IOException ioe)
        {
        throw new IOException("I/O error while writing int pixel data; (read-only image?)", ioe);
        }
      }
    else // op == PIX_GET
      {
      try
        {
        Input.IntArray(file, byteOrder, buf);
        }
      catch (EOFException eofe)
        {
        throw new IOException("unexpected end-of-file while reading int pixels");
        }
      catch (IOException ioe)
        {
        throw new IOException("I/O error reading int pixels: " + ioe.getMessage(), ioe);
        }
      }

    return buf;
    }

  /**
   * Gets or puts a pixel from a given coordinate.
   *
   * @param pixel  the pixel to put if op=PIX_PUT, or null to get a pixel.
   * @param coords the coordinates that are required.
   * @param op     PIX_GET or PIX_PUT.
   * @return the pixel from the given coordinate.
   * @throws IllegalArgumentException if the pixel to put is not of the correct class for
   *                                  this type of image.
   */
  @Override
  public Object getPutPix(Object pixel,
                          int[] coords,
                          PixelOp op)
    {

    // The flat pixel index is scaled by the number of array elements per pixel for this data type.
    final int offset = PixArray.pixOffset(coords, this.nDim, this.dims) * this.dataType.getArrayElementsPerPixel();
    Integer ret;

    if (op == PixelOp.PUT)
      {
      // Only Integer values can be put.
      if (pixel instanceof Integer)
        {
        ret = (Integer)pixel;
        ((int[])this.pixels)[offset] = ret.intValue();
        }
      else
        throw new IllegalArgumentException("cannot put " + pixel.getClass() +
                " pixel to a " + this.dataType + " image - use Integer");
      }
    else // op == PIX_GET
      ret = ((int[])this.pixels)[offset];

    return ret;
    } // end getPutPix() method


  /**
   * Gets or puts a pixel from an image held on disk from a given coordinate.
   *
   * @param pixel     the pixel to put if op=PIX_PUT, or null to get a pixel.
   * @param coords    the coordinates that are required.
   * @param file      file holding the pixel data.
   * @param byteOrder byte order of the data.
   * @param dataOffset the offset in bytes to the start of the data in the file.
   * @param nDim      dimensionality of the image.
   * @param dims      list of dimensions of the image.
   * @param op        PIX_GET or PIX_PUT.
   * @return the pixel from the given coordinate.
   * @throws IllegalArgumentException if the pixel to put is not a suitable class for this type of image.
   * @throws IOException              if an I/O error occurs during the operation.
   */
  static Object getPutPix(Object pixel,
                          int[] coords,
                          RandomAccessFile file,
                          ByteOrder byteOrder,
                          int dataOffset,
                          int nDim,
                          int[] dims,
                          PixelOp op)
          throws IOException
    {
    // seek to the required position in the file
    PixArray.seekToPix(coords, file, dataOffset, PixelDataType.INT, nDim, dims);

    // now read or write the data
    try
      {
      Integer ret;
      // The file is already positioned at the pixel by seekToPix, so exactly one int is read or
      // written.
      if (op == PixelOp.PUT)
        {
        if (pixel instanceof Integer)
          {
          ret = (Integer)pixel;
          Output.Integer(ret, file, byteOrder);
          }
        else
          throw new IllegalArgumentException("cannot put " + pixel.getClass() +
                  " pixel to a " + PixelDataType.INT + " image - use Integer");
        }
      else // op = PIX_GET
        ret = Input.Integer(file, byteOrder);

      return ret;
      }
    catch (IOException ioe)
      {
      // Read and write errors are both wrapped here. An IllegalArgumentException for a wrong pixel
      // class is not an IOException, so it propagates unchanged.
      throw new IOException("I/O error in method getPutPix()", ioe);
      }
    }


  /**
   * Gets a resampled array of pixels.
   * <p/>
   * The output array can be resampled up or down with the requested interpolation type.
   *
   * @param inPixels    the input pixels.
   * @param interpType  interpolation type. Use a sensible value for subSampType (NN or BY_AVERAGING) if this
   *                    value is set to NEAREST_NEIGHBOUR.
   * @param subSampType type of subsampling, if required, or null.
   * @param resampFactor the ratio of the new pixel size to the old.
   * @param outPixels   if non-null this array will be used to populate the resampled pixels.  If the
   *                    array it is the wrong size, a new one will be allocated.
   * @param exactRatio  if true then the sampling step is recomputed from the input and output array lengths.
   * @return an array of resampled pixels of size out.length.
   */
  static Object resample(final double resampFactor,
                         final Object inPixels,
                         Object outPixels,
                         final InterpolationType interpType,
                         final SubSampleType subSampType,
                         final boolean exactRatio)
    {
    // The output length is round(inLength / resampFactor). For example, 10 inputs with factor 0.4
    // give 25 outputs (up-sampling), and 10 inputs with factor 3 give round(3.33) = 3 outputs.
    // With exactRatio, the step becomes 10/3 = 3.333 instead of 3.
    int[] in = (int[])inPixels;
    final int inLength = in.length;
    final int outLength = (int)Math.round(inLength / resampFactor);
    final double samp;
    if (exactRatio)
      samp = (double)inLength / (double)outLength; // scale inLength by output to input ratio
    else
      samp = resampFactor;

    int[] out;
    // A supplied buffer is reused only if it is an int[] of exactly outLength. Otherwise a new
    // array is allocated and the caller must use the return value.
    if (outPixels != null && outPixels instanceof int[] && ((int[])outPixels).length == outLength)
      out = (int[])outPixels;
    else
      out = new int[outLength];

    // This centres the first output point on the span of input it covers. With samp = 3 it is 1.0,
    // the middle of inputs 0 to 2. With samp = 0.4 it is -0.3, which rounds to input 0.
    float pos = (float)((samp - 1.0) * 0.5);  // position in array to take first point

    if (outLength > inLength) // up-sampling required
      {
      if (interpType.equals(InterpolationType.NEAREST_NEIGHBOUR))
        {
        for (int i = 0; i < outLength; i++)
          {
          out[i] = in[Math.min(Math.round(pos), inLength - 1)];
          pos += samp;
          }
        }
      else if (interpType.equals(InterpolationType.LINEAR))
        {
        for (int i = 0; i < outLength; i++)
          {
          int x1 = (int)Math.floor(pos);
          int x2 = x1 + 1;
          // Clamping x1 and x2 makes points beyond either end take the end values.
          if (x1 < 0) x1 = 0;
          if (x1 >= inLength) x1 = inLength - 1;
          if (x2 >= inLength) x2 = inLength - 1;
          // The weight (pos - x1) is the fractional distance from x1 towards x2.
          out[i] = Math.round(in[x1] + (pos - x1) * (in[x2] - in[x1])); // simple linear interpolation
          pos += samp;
          }
        }
      else if (interpType.equals(InterpolationType.SINC))
        {
        float[] positions = new float[outLength];
        positions[0] = pos;
        for (int i = 1; i < outLength; i++)
          positions[i] = (float)(positions[i - 1] + samp); // exactly equivalent to setting positions[i] = pos += samp
        IntPixArray.sincInterpolate(in, out, positions);
        }
      else
        throw new InternalError("interpolation type " + interpType.toString() + " not implemented in resample()");
      }
    else if (outLength < inLength) // sub-sampling required
      {
      // pos is the position of the start of the first output point in the
      //    input array i.e. pos = samp/2 - 0.5
      if (subSampType == null)
        throw new IllegalArgumentException("no SubSampleType was specified");
      if (subSampType == SubSampleType.NN)
        {
        for (int i = 0; i < outLength; i++)
          {
          int n = Math.round(pos);
          // Points that round past the last input give 0.
          if (n < inLength)
            out[i] = in[n];
          else
            out[i] = 0;
          pos += samp;
          }
        }
      else if (subSampType == SubSampleType.BY_AVERAGING)
        {
        // sub-sample by averaging

        // sum over pos ranges of samp
        float factor1 = 0F;  // factor to multiply a fraction of the current input pixel
        float factor2;       // the other factor to multiply the current input pixel
        float pixSum = 0;    // the running sum of all the pixels so far in this point
        int i = 0;           // output array index
        // Each input contributes a weight of 1/samp to the output it falls in, so every output is
        // a weighted mean. With samp = 2.5 the weight is 0.4: out[0] = 0.4·in[0] + 0.4·in[1] +
        // 0.2·in[2], and the remaining 0.2·in[2] starts out[1].
        float timesPresent = (float)(1.0 / samp); // how many times a pixel will be summed
        for (int j = 0; j < inLength; j++)
          {
          // here, the point (input pixel) will be summed timespresent times
          factor1 += timesPresent;
          // At this point the input pixel straddles the boundary between two outputs. factor2
          // finishes the current output and factor1 begins the next one.
          if (factor1 >= 1.0)
            {
            factor1 -= 1.0F;
            factor2 = timesPresent - factor1;  // factor for the right point
            pixSum += factor2 * in[j];
            out[i] = Math.round(pixSum);      //new output point
            i++;
            // After the last output is written, the leftover weight is not carried forward.
            if (i < outLength)
              pixSum = factor1 * in[j];
            }
          else
            pixSum += in[j] * timesPresent;
          }
        // Float accumulation can leave the final output a little short of weight 1, so it is
        // written from the partial sum here.
        if (i < outLength)
          {
          // this can occur because of rounding error
          out[i] = Math.round(pixSum);
          }
        }
      else if (subSampType == SubSampleType.LPF)
        {
        // subSampType = LPF, so sub-sample by low-pass filtering, followed by sinc interpolation

        // low passing filtering the values:
        in = IntPixArray.lowPassFilter(in, samp);  // new input array

        // do the sinc interpolation:
        float[] positions = new float[outLength];
        positions[0] = pos;
        for (int i = 1; i < outLength; i++)
          positions[i] = (float)(positions[i - 1] + samp); // exactly equivalent to setting positions[i] = pos += samp
        IntPixArray.sincInterpolate(in, out, positions);
        } // end of LPF sub-sampling method
      else
        throw new InternalError("subsampling by " + subSampType.toString() + " not implemented in IntPixArray.resample()");
      } // end of sub-sampling method
    else
      {
      // no up- or down-sampling required...
      for (int i = 0; i < outLength; i++)
        out[i] = in[i];
      }

    return out;
    }

  /**
   * Low-pass filter an integer array prior to sub-sampling.
   * <p>
   * Uses a cosine-windowed low-pass filter.
   * </p>
   * <p>
   * Low-pass filtering is only actually done when cutoff &gt; 0.
   * </p>
   *
   * @param inPixels the pixels to be filtered.
   * @param cutoff   the width of the filter, in input samples.  Zero or less means that
   *                 the pixels will not be low-pass filtered.
   * @return the filtered pixels, or a copy of the input pixels if cutoff &lt;= 0.0.
   * @see #sincInterpolate(int[], int[], float[])
   */
  private static int[] lowPassFilter(final int[] inPixels,
                                     final double cutoff)
    {
    // The result is always a new array, even when no filtering is done.
    final int length = inPixels.length;
    int[] outPixels = new int[length];

    if (cutoff <= 0.0) // no filtering required
      System.arraycopy(inPixels, 0, outPixels, 0, length);
    else
      {
      // Windows move rightwards as i increases, so i1 only ever advances. Samples it has passed
      // are never revisited.
      int i1 = 0;  // index of start of sinc window
      for (int i = 0; i < length; i++)
        {
        float total = 0.0F;  // running total
        boolean endSinc = false;
        for (int i2 = i1; i2 < length && endSinc == false; i2++)
          {
          // Only samples within 3 filter widths contribute. With cutoff 2.5, output 10 uses inputs
          // 3 to 17.
          float index = (float)((i2 - i) / cutoff);  // ratio of distance from window to sinc blank frequency

          if (index < -3.0F)
            i1++;
          else if (index > 3.0F)
            endSinc = true;
          else if (index == 0.0F) // optimisation in case this point required
            total += inPixels[i2];
          else
            {
            // These are the Blackman window coefficients, applied across the ±3 span.
            final float window = 0.42323F + 0.49755F * VolumeInterpolator.qCos(0.33333334F * index) + 0.07922F * VolumeInterpolator.qCos(0.6666667F * index); // Blackman-windowed sinc interpolation
            total += inPixels[i2] * window * VolumeInterpolator.qSinc(index);
            }
          }
        // Dividing by the width keeps the filter's gain near one, so flat regions keep their
        // level.
        total = (float)(total / cutoff);  // rescale filtered pixel values so that their peak value is unity:

        // set the output pixel value:
        if (total > (float)Integer.MAX_VALUE)
          outPixels[i] = Integer.MAX_VALUE;
        else if (total < (float)Integer.MIN_VALUE)
          outPixels[i] = Integer.MIN_VALUE;
        else
          outPixels[i] = StrictMath.round(total);
        }
      }

    return outPixels;
    }

  /**
   * Sinc-interpolate the supplied array of pixels with a Blackman-windowed sinc function.
   *
   * @param in   the input array to be interpolated.
   * @param out  the array to receive the interpolated values.
   * @param xout the array of x points at which to interpolate.
   */
  static void sincInterpolate(int[] in,
                              int[] out,
                              float[] xout)
    {
    // sinc interpolation
    int i1 = 0;
    // Precondition: xout must be non-decreasing. i1 only moves forward, so samples skipped for one
    // point are never used for a later point.
    final int inLength = in.length;
    final int outLength = out.length;

    for (int i = 0; i < outLength; i++)
      {
      double total = 0.0;
      boolean endSinc = false;

      for (int i2 = i1; i2 < inLength && endSinc == false; i2++)
        {
        // This is the signed distance in input samples. Samples more than 3 away on either side
        // are excluded.
        float index = i2 - xout[i];  // ratio of distance from window to sinc blank frequency
        if (index < -3.0F)
          i1++;
        else if (index > 3.0F)
          endSinc = true;
        else if (index == 0.0F) // optimisation in case this point required
          total += in[i2];
        else
          {
          float window = 0.42323F + 0.49755F * VolumeInterpolator.qCos(0.33333334F * index) + 0.07922F * VolumeInterpolator.qCos(0.6666667F * index); // Blackman-windowed sinc interpolation
          total += in[i2] * window * VolumeInterpolator.qSinc(index);
          }
        }
      // The sinc lobes can overshoot beyond the int range near sharp edges, so the total is
      // clamped before rounding.
      if (total > Integer.MAX_VALUE)
        out[i] = Integer.MAX_VALUE;
      else if (total < Integer.MIN_VALUE)
        out[i] = Integer.MIN_VALUE;
      else
        out[i] = (int)Math.round(total);
      }
    } // end sincInterpolate() method
  }
