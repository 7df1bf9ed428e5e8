package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

/**
 * Base for kernel-based spatial filters. A subclass supplies only filterInPlaceFloat and the
 * kernel sizes. Every other pixel type is converted to float, or split into channels, and routed
 * through that one method.
 */
public abstract class AbstractKernelFilter implements SpatialFilter
{
  /**
   * The way to deal with array boundaries.
   */
  protected final BoundaryCondition bc;

  /**
   * Default constructor.
   */
  AbstractKernelFilter()
  {
    // With no boundary condition given, FIXED is used.
    this.bc = BoundaryCondition.FIXED;
  }

  /**
   * Constructor with boundary condition.
   *
   * @param bc the way to deal with array boundaries.
   */
  AbstractKernelFilter(final BoundaryCondition bc)
  {
    this.bc = bc;
  }

  /**
   * Runs the filter on this 2-D or 3-D image.
   *
   * @return the filtered image.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size, or the filter cannot be applied to it.
   */
  @Override
  public WritableImage filter(final ReadableImage image) throws InvalidImageException, IOException
  {
    try
    {
      return this.filter(image, (MonitorWorker) null, false);
    }
    catch (CancelledException e)
    {
      // With no monitor nothing can request cancellation, so a CancelledException here is treated
      // as an internal error rather than passed on to the caller.
      throw new InternalError("unexpected cancellation: " + e.getMessage());
    }
  }

  /**
   * Runs the filter on this 2-D or 3-D image.
   *
   * @param image   the image to be filtered.
   * @param monitor a MonitorWorker to check for cancellation and to update progress. May be null.
   * @param verbose print progress to stdout if true.
   * @return the filtered image.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size, or the filter cannot be applied to it.
   * @throws CancelledException    if the SwingWorker was cancelled by the user.
   */
  @Override
  public WritableImage filter(final ReadableImage image,
                              final MonitorWorker monitor,
                              final boolean verbose)
          throws InvalidImageException, CancelledException, IOException
  {
    return AbstractKernelFilter.filter(this, image, monitor, verbose);
  }

  /**
   * Runs the filter in-place on this 2-D or 3-D image, <i>i.e.</i> overwriting the input image.
   *
   * @param image the image to be filtered.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size, or the filter cannot be applied to it.
   */
  @Override
  public void filterInPlace(final WritableImage image)
          throws InvalidImageException
  {
    try
    {
      this.filterInPlace(image, (MonitorWorker) null, false);
    }
    catch (CancelledException e)
    {
      // With no monitor, cancellation is not expected. When assertions are disabled this catch
      // simply returns and the image is left as the call left it.
      assert false : "unexpected cancellation " + e.getMessage();
    }
  }

  /**
   * Runs the filter in-place on this 2-D or 3-D image, <i>i.e.</i> overwriting the input image.
   *
   * @param image   the image to be filtered.
   * @param monitor a MonitorWorker to run the filter under. May be null.
   * @param verbose print progress to stdout if true.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size, or the filter cannot be applied to it.
   * @throws CancelledException    if the SwingWorker was cancelled by the user.
   */
  @Override
  public void filterInPlace(final WritableImage image, final MonitorWorker monitor, final boolean verbose) throws InvalidImageException, CancelledException
  {
    AbstractKernelFilter.filterInPlace(this, image, monitor, verbose);
  }

  @Override
  public void filterInPlace(final Object pixels,
                            final PixelDataType pixelDataType,
                            final int nCols,
                            final int nRows,
                            final int nSlices)
  {
    // Delegates to the static form, which supplies a null monitor and verbose = false.
    AbstractKernelFilter.filterInPlace(this, pixels, pixelDataType, nCols, nRows, nSlices);
  }

  /**
   * Runs the filter on an n-D array containing a 2-D or 3-D image.
   * <p>
   * The image will be overwritten by itself filtered.
   *
   * @param pixels        the array containing the image.
   * @param pixelDataType the type of pixel data contained in the array.
   * @param nCols         the number of columns in the image.
   * @param nRows         the number of rows in the image.
   * @param nSlices       the number of slices in the image.
   * @param worker        the monitor worker to run the filter under. May be null.
   * @param verbose       print progress to stdout if true.
   * @throws InternalError      if the filter does not implement the algorithm for the pixel data type.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  @Override
  public void filterInPlace(final Object pixels,
                            final PixelDataType pixelDataType,
                            final int nCols,
                            final int nRows,
                            final int nSlices,
                            final MonitorWorker worker,
                            final boolean verbose)
          throws CancelledException
  {
    if (worker != null)
      worker.setAction("Filtering", 0, nSlices * nRows); // initialise the progress monitor

    if (verbose)
      System.out.print("filtering ");

    // The array must match the declared type. BINARY needs a BitSet, the three colour layouts and
    // both byte types need byte[], and COMPLEX needs float[]. A mismatch fails with a
    // ClassCastException.
    switch (pixelDataType)
    {
      case BINARY:
        this.filterInPlaceBinary((BitSet) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case BYTE:
        this.filterInPlaceByte((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case UBYTE:
        this.filterInPlaceUByte((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case RGB_INTERLACED:
        this.filterInPlaceInterlaced((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case RGB_BY_PLANE:
        this.filterInPlaceRGBByPlane((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case COLOURPACKED:
        this.filterInPlaceColourPacked((byte[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case SHORT:
        this.filterInPlaceShort((short[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case USHORT:
        this.filterInPlaceUShort((short[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case INT:
        this.filterInPlaceInt((int[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case UINT:
        this.filterInPlaceUInt((int[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case LONG:
        this.filterInPlaceLong((long[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case FLOAT:
        this.filterInPlaceFloat((float[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case DOUBLE:
        this.filterInPlaceDouble((double[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case COMPLEX:
        this.filterInPlaceComplex((float[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      case DOUBLECOMPLEX:
        this.filterInPlaceDoubleComplex((double[]) pixels, nCols, nRows, nSlices, worker, verbose);
        break;
      default:
        // Any pixel type not listed above is rejected with an InternalError, not an
        // InvalidImageException, since this method declares only CancelledException.
        throw new InternalError("3-D filtering of " + pixelDataType.toString() + " images is not implemented");
    }

    if (verbose)
      System.out.println(" done.");
  }

  /**
   * The single filtering primitive that every pixel type ends up in. Implementations receive nCols
   * * nRows * nSlices values with columns varying fastest. They must overwrite the array in place.
   */
  public abstract void filterInPlaceFloat(float[] pixels,
                                          int nCols,
                                          int nRows,
                                          int nSlices,
                                          MonitorWorker worker,
                                          boolean verbose)
          throws CancelledException;

  /**
   * Determines the number of cols in the kernel.
   *
   * @return the size of the kernel along the columns axis.
   */
  public abstract int getNKernelCols();

  /**
   * Determines the number of rows in the kernel.
   *
   * @return the size of the kernel along the rows axis.
   */
  public abstract int getNKernelRows();

  /**
   * Determines the number of slices in the kernel.
   *
   * @return the size of the kernel along the slices axis.
   */
  public abstract int getNKernelSlices();

  /**
   * Filters binary data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the binary data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceBinary(final BitSet pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.BINARY.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to BitSet
    BitSet filteredPixels = (BitSet) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.BINARY, true);

    // copy data back into pixels array
    PixelDataType.BINARY.copyPixels(filteredPixels, pixels);
  }


  /**
   * Filters 8 bit byte data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the byte data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceByte(final byte[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.BYTE.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to byte array
    byte[] filteredPixels = (byte[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.BYTE, true);

    // copy data back into pixels array
    PixelDataType.BYTE.copyPixels(filteredPixels, pixels);
  }

  /**
   * Filters 8 bit unsigned byte data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the byte data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceUByte(final byte[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.UBYTE.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to byte array
    byte[] filteredPixels = (byte[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.UBYTE, true);

    // copy data back into pixels array
    PixelDataType.UBYTE.copyPixels(filteredPixels, pixels);
  }

  /**
   * Planar RGB stores every red byte, then every green byte, then every blue byte, each plane
   * covering all slices. For 4 x 3 x 2 pixels, a plane is 24 bytes: green starts at 24, blue at
   * 48, and the array holds 72 bytes.
   */
  private final void filterInPlaceRGBByPlane(final byte[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, final boolean verbose) throws CancelledException
  {
    int nPixelsPerPlane = nCols * nRows * nSlices;
    int startBlue = 2 * nPixelsPerPlane;
    // separate out image components
    byte[] red = new byte[nPixelsPerPlane];
    byte[] green = new byte[nPixelsPerPlane];
    byte[] blue = new byte[nPixelsPerPlane];
    for (int i = 0; i < nPixelsPerPlane; i++)
    {
      red[i] = pixels[i];
      green[i] = pixels[i + nPixelsPerPlane];
      blue[i] = pixels[i + startBlue];
    }

    if (monitor != null)
      monitor.checkCancelled("Filtering red channel ...");
    // Each channel is filtered as unsigned bytes, so values run from 0 to 255 rather than -128 to
    // 127.
    this.filterInPlaceUByte(red, nCols, nRows, nSlices, monitor, verbose);
    if (monitor != null)
      monitor.checkCancelled("Filtering green channel ...");
    this.filterInPlaceUByte(green, nCols, nRows, nSlices, monitor, verbose);
    if (monitor != null)
      monitor.checkCancelled("Filtering blue channel ...");
    this.filterInPlaceUByte(blue, nCols, nRows, nSlices, monitor, verbose);

    // copy back into filtered array
    for (int i = 0; i < nPixelsPerPlane; i++)
    {
      pixels[i] = red[i];
      pixels[i + nPixelsPerPlane] = green[i];
      pixels[i + startBlue] = blue[i];
    }
  } // filterInPlaceRGBByPlane()


  /**
   * Interlaced RGB stores three consecutive bytes per pixel, in red, green, blue order.
   */
  private final void filterInPlaceInterlaced(final byte[] data, final int nCols, final int nRows, final int nSlices, final MonitorWorker worker, boolean verbose) throws CancelledException
  {
    int nPixelsPerSlice = nCols * nRows * nSlices;

    // de-interlace pixels
    byte[] red = new byte[nPixelsPerSlice];
    byte[] green = new byte[nPixelsPerSlice];
    byte[] blue = new byte[nPixelsPerSlice];
    // Stride 3: pixel i takes bytes 3i, 3i + 1 and 3i + 2.
    for (int i = 0, j = 0; i < nPixelsPerSlice; i++, j += 3)
    {
      red[i] = data[j];
      green[i] = data[j + 1];
      blue[i] = data[j + 2];
    }

    if (worker != null)
      worker.checkCancelled("Filtering red channel ...");
    this.filterInPlaceUByte(red, nCols, nRows, nSlices, worker, verbose);
    if (worker != null)
      worker.checkCancelled("Filtering green channel ...");
    this.filterInPlaceUByte(green, nCols, nRows, nSlices, worker, verbose);
    if (worker != null)
      worker.checkCancelled("Filtering blue channel ...");
    this.filterInPlaceUByte(blue, nCols, nRows, nSlices, worker, verbose);

    // re-interlace pixels
    for (int i = 0, j = 0; i < nPixelsPerSlice; i++, j += 3)
    {
      data[j] = red[i];
      data[j + 1] = green[i];
      data[j + 2] = blue[i];
    }
  } // filterInPlaceInterlaced()


  /**
   * Packed colour stores four bytes per pixel. The first three are red, green and blue.
   */
  private final void filterInPlaceColourPacked(final byte[] data, final int nCols, final int nRows, final int nSlices, final MonitorWorker worker, boolean verbose) throws CancelledException
  {
    int nPixelsPerSlice = nCols * nRows * nSlices;

    // de-interlace pixels
    byte[] red = new byte[nPixelsPerSlice];
    byte[] green = new byte[nPixelsPerSlice];
    byte[] blue = new byte[nPixelsPerSlice];
    // Stride 4: pixel i takes bytes 4i, 4i + 1 and 4i + 2. Byte 4i + 3 is never read or written,
    // so it keeps its input value.
    for (int i = 0, j = 0; i < nPixelsPerSlice; i++, j += 4)
    {
      red[i] = data[j];
      green[i] = data[j + 1];
      blue[i] = data[j + 2];
    }

    if (worker != null)
      worker.checkCancelled("Filtering red channel ...");
    this.filterInPlaceUByte(red, nCols, nRows, nSlices, worker, verbose);
    if (worker != null)
      worker.checkCancelled("Filtering green channel ...");
    this.filterInPlaceUByte(green, nCols, nRows, nSlices, worker, verbose);
    if (worker != null)
      worker.checkCancelled("Filtering blue channel ...");
    this.filterInPlaceUByte(blue, nCols, nRows, nSlices, worker, verbose);

    // re-interlace pixels
    for (int i = 0, j = 0; i < nPixelsPerSlice; i++, j += 4)
    {
      data[j] = red[i];
      data[j + 1] = green[i];
      data[j + 2] = blue[i];
    }
  } // filterInPlaceColourPacked()


  /**
   * Filters 16 bit signed short data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the short data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceShort(final short[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.SHORT.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to short array
    short[] filteredPixels = (short[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.SHORT, true);

    // copy data back into pixels array
    PixelDataType.SHORT.copyPixels(filteredPixels, pixels);
  }

  /**
   * Filters 16 bit unsigned short data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the short data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceUShort(final short[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.USHORT.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to short array
    short[] filteredPixels = (short[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.USHORT, true);

    // copy data back into pixels array
    PixelDataType.USHORT.copyPixels(filteredPixels, pixels);
  }

  /**
   * Filters 32 bit integer data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the int data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceInt(final int[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.INT.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to int array
    int[] filteredPixels = (int[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.INT, true);

    // copy data back into pixels array
    PixelDataType.INT.copyPixels(filteredPixels, pixels);
  }

  /**
   * Filters 32 bit unsigned integer data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the int data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceUInt(final int[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.UINT.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to int array
    int[] filteredPixels = (int[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.UINT, true);

    // copy data back into pixels array
    PixelDataType.UINT.copyPixels(filteredPixels, pixels);
  }

  /**
   * Filters 64 bit signed long data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the long data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceLong(final long[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.LONG.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to long array
    long[] filteredPixels = (long[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.LONG, true);

    // copy data back into pixels array
    PixelDataType.LONG.copyPixels(filteredPixels, pixels);
  }

  /**
   * Single-precision complex data is stored interleaved as real, imaginary pairs. The array holds
   * 2 * nCols * nRows * nSlices floats. Each part is filtered separately, so the kernel never
   * mixes real and imaginary values.
   */
  private final void filterInPlaceComplex(final float[] pixels,
                                          final int nCols,
                                          final int nRows,
                                          final int nSlices,
                                          final MonitorWorker monitor,
                                          final boolean verbose)
          throws CancelledException
  {
    int nPixelsPerPlane = nCols * nRows * nSlices;
    // separate out image components
    float[] real = new float[nPixelsPerPlane];
    float[] imag = new float[nPixelsPerPlane];
    for (int i = 0, j = 0; i < nPixelsPerPlane; i++, j += 2)
    {
      real[i] = pixels[j];
      imag[i] = pixels[j + 1];
    }

    if (monitor != null)
      monitor.checkCancelled("Filtering real channel ...");
    this.filterInPlaceFloat(real, nCols, nRows, nSlices, monitor, verbose);
    if (monitor != null)
      monitor.checkCancelled("Filtering imaginary channel ...");
    this.filterInPlaceFloat(imag, nCols, nRows, nSlices, monitor, verbose);

    // copy back into filtered array
    for (int i = 0, j = 0; i < nPixelsPerPlane; i++, j += 2)
    {
      pixels[j] = real[i];
      pixels[j + 1] = imag[i];
    }
  } // filterInPlaceComplex()

  /**
   * Filters double precision floating-point data.
   * <p>
   * Coerces the input to float data, then calls
   * {@link #filterInPlaceFloat(float[] pixels, int nCols, int nRows, int nSlices, MonitorWorker worker, boolean verbose) filterInPlaceFloat},
   * then coerces the data back to the original pixel array type.
   * <p>
   * This is likely to be less efficient than calling {@link #filterInPlaceFloat filterInPlaceFloat} directly.
   *
   * @param pixels  the double data to be filtered.
   * @param nCols   length of the longest spatial axis (x).
   * @param nRows   length of the next spatial axis (y).
   * @param nSlices length of the next spatial axis (z).
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws CancelledException if the SwingWorker was cancelled by the user.
   */
  public void filterInPlaceDouble(final double[] pixels, final int nCols, final int nRows, final int nSlices, final MonitorWorker monitor, boolean verbose) throws CancelledException
  {
    // convert to float
    float[] convertedPixels = (float[]) PixelDataType.DOUBLE.coerce(pixels, PixelDataType.FLOAT, true);

    // call float filtering method
    this.filterInPlaceFloat(convertedPixels, nCols, nRows, nSlices, monitor, verbose);

    // convert back to double array
    double[] filteredPixels = (double[]) PixelDataType.FLOAT.coerce(convertedPixels, PixelDataType.DOUBLE, true);

    // copy data back into pixels array
    PixelDataType.DOUBLE.copyPixels(filteredPixels, pixels);
  }

  /**
   * Complex double data is stored interleaved as real, imaginary pairs. The array holds 2 * nCols
   * * nRows * nSlices doubles. Each part goes through filterInPlaceDouble, which itself coerces to
   * float, so both parts are filtered at float precision.
   */
  private final void filterInPlaceDoubleComplex(final double[] pixels,
                                                final int nCols,
                                                final int nRows,
                                                final int nSlices,
                                                final MonitorWorker monitor,
                                                final boolean verbose)
          throws CancelledException
  {
    int nPixelsPerPlane = nCols * nRows * nSlices;
    // separate out image components
    double[] real = new double[nPixelsPerPlane];
    double[] imag = new double[nPixelsPerPlane];
    // Stride 2 separates the pairs. Element i of each part comes from positions 2i and 2i + 1.
    for (int i = 0, j = 0; i < nPixelsPerPlane; i++, j += 2)
    {
      real[i] = pixels[j];
      imag[i] = pixels[j + 1];
    }

    if (monitor != null)
      monitor.checkCancelled("Filtering real channel ...");
    this.filterInPlaceDouble(real, nCols, nRows, nSlices, monitor, verbose);
    if (monitor != null)
      monitor.checkCancelled("Filtering imaginary channel ...");
    this.filterInPlaceDouble(imag, nCols, nRows, nSlices, monitor, verbose);

    // copy back into filtered array
    for (int i = 0, j = 0; i < nPixelsPerPlane; i++, j += 2)
    {
      pixels[j] = real[i];
      pixels[j + 1] = imag[i];
    }
  } // filterInPlaceDoubleComplex()


  /**
   * Runs a filter on an image, by calling
   * {@link #filterInPlace(SpatialFilter, WritableImage, MonitorWorker, boolean) filterInPlace(filter, image, monitor, verbose)}
   * on a writable version of the image.
   *
   * @param filter  the filter to use.
   * @param image   the image to be filtered.
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @return the filtered image.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size.
   * @throws CancelledException    if the SwingWorker was cancelled by the user.
   */
  public static WritableImage filter(final SpatialFilter filter, final ReadableImage image, final MonitorWorker monitor, final boolean verbose) throws InvalidImageException, CancelledException, IOException
  {
    // Filtering is done on the writable image returned here, and that same object is returned to
    // the caller.
    WritableImage writableImage = ImageUtils.getWritableImage(image);
    AbstractKernelFilter.filterInPlace(filter, writableImage, monitor, verbose);
    return writableImage;
  }

  /**
   * Runs a filter in-place on an image, by calling
   * {@link #filterInPlace(SpatialFilter, WritableImage, MonitorWorker, boolean)} with a null SwingWorker and {@code verbose=false}.
   * <p>
   * The input image will be overwritten.
   * </p>
   *
   * @param filter the filter to use.
   * @param image  the image to be filtered.
   * @throws InvalidImageException if the filter failed, for example if the image is of the wrong size.
   */
  public static void filterInPlace(final SpatialFilter filter, final WritableImage image) throws InvalidImageException
  {
    try
    {
      AbstractKernelFilter.filterInPlace(filter, image, (MonitorWorker) null, false);
    }
    catch (CancelledException e)
    {
      // With no monitor, cancellation is not expected. When assertions are disabled the exception
      // is dropped and the method returns normally.
      assert false : "unexpected cancellation " + e.getMessage();
    }
  }

  /**
   * Runs a filter in-place on an array containing a 2-D or 3-D image, with a null
   * SwingWorker and {@code verbose=false}.
   * <p>
   * The input array will be overwritten with the filtered image.
   *
   * @param filter        the filter to be run.
   * @param pixels        the array containing the image.
   * @param pixelDataType the type of pixel data contained in the array.
   * @param nCols         the number of columns in the image.
   * @param nRows         the number of rows in the image.
   * @param nSlices       the number of slices in the image.
   */
  public static void filterInPlace(final SpatialFilter filter, final Object pixels, final PixelDataType pixelDataType, final int nCols, final int nRows, final int nSlices)
  {
    try
    {
      // Dispatches through the filter's own per-type routine, so a subclass override for a given
      // pixel type is used.
      filter.filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, (MonitorWorker) null, false);

    }
    catch (CancelledException e)
    {
      // With no monitor, cancellation is not expected. When assertions are disabled the exception
      // is dropped and the method returns normally.
      assert false : "unexpected cancellation " + e.getMessage();
    }
  }

  /**
   * Runs a filter in-place on a 2-D or 3-D image
   * <p>
   * The input image will be overwritten with the filtered image.
   *
   * @param filter  the filter to be run.
   * @param image   the image on which the filter is to be run. Must be 2-D or greater.
   * @param monitor to monitor progress and check for cancellation. May be null.
   * @param verbose print progress to stdout if true.
   * @throws InvalidImageException if the filter failed, for example if the input image is 1-D.
   * @throws CancelledException    if the SwingWorker was cancelled by the user.
   */
  public static void filterInPlace(final SpatialFilter filter,
                                   final WritableImage image,
                                   final MonitorWorker monitor,
                                   final boolean verbose)
          throws InvalidImageException, CancelledException
  {
    int nDim = image.getNDim();
    // 1-D and 0-D images are rejected here, before any dims are indexed. The nDim - 2 index below
    // needs at least two dimensions.
    if (nDim < 2)
      throw new InvalidImageException("cannot filter a " + nDim + "-dimensional image");

    // Pixel blocks are fetched and interpreted in the presentation pixel data type. That type
    // decides which per-type method the dispatch below picks.
    PixelDataType pixelDataType = image.getPresentationPixelDataType();
    int[] dim = image.getDims();
    // Columns are always the last dimension and rows the one before it. Slices come third from the
    // end only when the image has more than two dimensions. Otherwise nSlices is 1 and the block
    // is filtered as a single slice.
    int nCols = dim[nDim - 1];
    int nRows = dim[nDim - 2];
    int nSlices = 1;
    if (nDim > 2)
      nSlices = dim[nDim - 3];

    int nBlocks = 1; // the number of 2-D or 3-D blocks to filter
    // Each extra leading dimension multiplies the number of 2-D or 3-D blocks. For dims {2, 3, 4,
    // 64, 64}, nBlocks is 3 * 2 = 6, each block holding 4 slices of 64 x 64. For a 2-D or 3-D
    // image the loop does not run and nBlocks stays 1.
    for (int i = nDim - 4; i >= 0; i--)
      nBlocks *= dim[i];

    Object pixels = null;

    // start index and end index in the n-dimensional array
    int[] startIndex = new int[nDim];
    int[] endIndex = new int[nDim];
    for (int i = 0; i < nDim; i++)
    {
      startIndex[i] = 0;
      endIndex[i] = 0;
    }

    // only the last three dimensions extend outside startIndex and endIndex
    endIndex[nDim - 1] = nCols - 1;
    endIndex[nDim - 2] = nRows - 1;
    if (nDim > 2)
      endIndex[nDim - 3] = nSlices - 1;

    for (int i = 0; i < nBlocks; i++)
    {
      // Start and end indices are the same in every leading dimension, so each call fetches
      // exactly one 2-D or 3-D block.
      pixels = image.getPix(startIndex, endIndex);
      filter.filterInPlace(pixels, pixelDataType, nCols, nRows, nSlices, monitor, verbose); // call the filter
      // Each block is written back before the next is read. If cancellation is thrown partway
      // through, blocks already done stay filtered in the image.
      image.putPix(pixels, startIndex, endIndex);

      // Advance the innermost leading index, dimension nDim - 4. The three trailing dimensions
      // (slices, rows, columns) are taken whole in each block.
      if (nDim > 3) // odometer ends at 3 [two for columns and rows, and one for 3-D slices]
      {
        startIndex[nDim - 4]++;
        endIndex[nDim - 4]++;
      }

      // implement ripple-carry if possible
      for (int j = nDim - 4; j > 0; j--)
      {
        if (startIndex[j] >= dim[j])
        {
          endIndex[j] = 0;
          startIndex[j] = 0;

          startIndex[j - 1]++;
          endIndex[j - 1]++;
        }
      }
    }
  } // filterInPlace()

} // class AbstractKernelFilter
