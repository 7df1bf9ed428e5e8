package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.PixelDataType;

import java.util.List;

/**
 * A DoubleComplex viewable slice.
 */
class ViewableSlice$DoubleComplex extends ViewableSlice
{
    /**
     * Constructs a new slice, from a pixel array of type {@link PixelDataType#DOUBLECOMPLEX DOUBLECOMPLEX}.
     *
     * @param parentImage the ViewableImage that this slice belongs to.
     * @param pixelData   slice pixel data.
     * @param colourMap   the initial colour mapping to use for the pixel data.
     * @param pixelWidth  the image width in pixels.
     * @param pixelHeight the image height in pixels.
     * @param startOffset the position, in the pixel data array, of the start of the data for this slice.
     * @param complexMode the complex mode to use to extract values from complex pixels.
     */
    public ViewableSlice$DoubleComplex(final ViewableImage parentImage,
                                       final double[] pixelData,
                                       final ColourMapping colourMap,
                                       final int pixelWidth,
                                       final int pixelHeight,
                                       final int startOffset,
                                       final ComplexMode complexMode,
                                       final boolean hdrValueRange,
                                       final MasterMainDisplayFrame masterFrame)
    {
        // Two doubles per pixel, real then imaginary, so pixel p occupies elements 2p and 2p + 1.
        // For example, width 4, size 16, c 3, r 1 gives pixel 23, stored in elements 46 and 47.
        super(parentImage,
              pixelData,
              PixelDataType.DOUBLECOMPLEX,
              pixelWidth,
              pixelHeight,
              startOffset,
              colourMap,
              hdrValueRange,
              complexMode,
              masterFrame);
    } // constructor

    /**
     * Inspect the pixel value at the given location.
     *
     * @param c           the pixel's column number (counting from the left).
     * @param r           the pixel's row number.
     * @param complexMode the complex mode to use to extract values from complex pixels.
     * @return a double, representing the real, imaginary, magnitude or phase value of the pixel at the given
     *         location, depending on the complex mode.
     */
    @Override
    public double getPixelValue(final int c, final int r, final ComplexMode complexMode)
    {
        // Off-grid locations read as 0.0 in every complex mode.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return 0.0D;

        // Real and imaginary modes read one element each. Magnitude and phase need both parts.
        if (complexMode.equals(ComplexMode.REAL))
        {
            return ((double[]) this.pixels)[2 * (this.size + r * this.width + c)];
        }
        else if (complexMode.equals(ComplexMode.IMAGINARY))
        {
            return ((double[]) this.pixels)[2 * (this.size + r * this.width + c) + 1];
        }
        else
        {
            double realPart = ((double[]) this.pixels)[2 * (this.size + r * this.width + c)];
            double imagPart = ((double[]) this.pixels)[2 * (this.size + r * this.width + c) + 1];

            // Magnitude is sqrt(re * re + im * im); for example, parts 6 and 8 give 10.
            if (complexMode.equals(ComplexMode.MAGNITUDE))
                return Math.sqrt(realPart * realPart + imagPart * imagPart);
            else if (complexMode.equals(ComplexMode.PHASE))
            {
                // Phase is atan2(imag, real) in radians, within [-pi, pi]. A pixel with both parts
                // zero reports 0, including signed zeros, for which atan2 alone can return pi or
                // -pi.
                if (imagPart == 0.0D && realPart == 0.0D)
                    return 0.0D;
                else
                    return Math.atan2(imagPart, realPart);
            }
        }

        // Any complex mode other than the four handled above yields 0.0.
        return 0.0;
    } // getPixelValue

    /**
     * Gets a DoubleComplex value at the requested location in the slice.
     *
     * @param c the pixel column, counting from left to right.
     * @param r the pixel row, counting from bottom to top.
     * @return the complex value, or null if there is no data at the requested location.
     */
    public DoubleComplex getDoubleComplex(final int c, final int r)
    {
        // Off-grid locations return null rather than a zero complex value.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return null;

        double realPart = ((double[]) this.pixels)[2 * (this.size + r * this.width + c)];
        double imagPart = ((double[]) this.pixels)[2 * (this.size + r * this.width + c) + 1];

        return new DoubleComplex(realPart, imagPart);
    } // getDoubleComplex


    /**
     * Puts new value(s) at the requested position(s) in the pixel array, and clears the image cache.
     *
     * @param pixel the new pixel values.
     * @param c     the pixel column, counting from left to right.
     * @param r     the pixel row, counting from bottom to top.
     */
    @Override
    public void putPixels(final Object pixel,
                          final int c,
                          final int r)
    {
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return;

        // The pixel must be a DoubleComplex, or the cast throws. Both parts are stored at full
        // double precision.
        DoubleComplex complexPixel = (DoubleComplex) pixel;
        ((double[]) this.pixels)[2 * (this.size + r * this.width + c)] = complexPixel.getReal();
        ((double[]) this.pixels)[2 * (this.size + r * this.width + c) + 1] = complexPixel.getImag();

        // Caches are invalidated on every call. Batch edits should go through applyPixelEdits.
        this.invalidateCaches();

    } // putPixels


    /**
     * Apply an edit to the pixel values.
     *
     * This routine is faster than calling putPixels for many pixels, as putPixels invalidates the caches after
     * every call.
     *
     * @param newPixelValues   list of the new pixel values. Note that any pixel at an illegal location
     *                         (off the grid) will be ignored.
     * @param invalidateCaches should the caches be invalidated?
     */
    @Override
    public void applyPixelEdits(final List<Pixel> newPixelValues,
                                final boolean invalidateCaches)
    {
        for (Pixel p : newPixelValues)
        {
            if (p.column >= 0 && p.column < this.width && p.row >= 0 && p.row < this.height)
            {
                DoubleComplex fc = (DoubleComplex) p.value;
                ((double[]) this.pixels)[2 * (this.size + p.row * this.width + p.column)] = fc.getReal();
                ((double[]) this.pixels)[2 * (this.size + p.row * this.width + p.column) + 1] = fc.getImag();
            }
        } // looping over list of pixel values

        // The image cache is cleared even when the other caches are kept, because the pixels have
        // changed.
        if (invalidateCaches)
            this.invalidateCaches();
        else
            this.clearImageCache();

    } // applyPixelEdits

    @Override
    public double[] getValuesInRegion(final int dim1,
                                      final int sliceIndex,
                                      final int start,
                                      final int length,
                                      ComplexMode complexMode)
    {
        double[] values = new double[length];
        double[] pixelArray = (double[]) this.pixels;
        int i, cumIdx;
        double realPart, imagPart;
        double dReturn = 0.0;

        // dim1 0 reads row sliceIndex from column start; dim1 1 reads column sliceIndex from row
        // start. Values follow the complex mode as in getPixelValue. No bounds check is made, and
        // any other dim1 returns length zeros.
        switch (dim1)
        {
            case 0: // row
                cumIdx = this.size + sliceIndex * this.width + start;
                // i is a pixel index, and its real part is at element 2 * i.
                for (i = cumIdx; i < cumIdx + length; i++)
                {
                    if (complexMode.equals(ComplexMode.REAL))
                    {
                        dReturn = pixelArray[2 * i];
                    }
                    else if (complexMode.equals(ComplexMode.IMAGINARY))
                    {
                        dReturn = pixelArray[2 * i + 1];
                    }
                    else
                    {
                        realPart = pixelArray[2 * i];
                        imagPart = pixelArray[2 * i + 1];
                        if (complexMode.equals(ComplexMode.MAGNITUDE))
                        {
                            dReturn = Math.sqrt(realPart * realPart + imagPart * imagPart);
                        }
                        else if (complexMode.equals(ComplexMode.PHASE))
                        {
                            // Both parts zero, including signed zeros, report phase 0 rather than
                            // a signed pi from atan2.
                            if (realPart == 0.0F && imagPart == 0.0D)
                                dReturn = 0.0D;
                            else
                                dReturn = Math.atan2(imagPart, realPart);
                        }
                    } // else

                    values[i - cumIdx] = dReturn;
                } // looping over elements in the range

                break;

            case 1: // column
                cumIdx = this.size + start * this.width + sliceIndex;
                for (i = 0; i < length; i++)
                {
                    if (complexMode.equals(ComplexMode.REAL))
                    {
                        dReturn = pixelArray[2 * cumIdx];
                    }
                    else if (complexMode.equals(ComplexMode.IMAGINARY))
                    {
                        dReturn = pixelArray[2 * cumIdx + 1];
                    }
                    else
                    {
                        realPart = pixelArray[2 * cumIdx];
                        imagPart = pixelArray[2 * cumIdx + 1];
                        if (complexMode.equals(ComplexMode.MAGNITUDE))
                            dReturn = Math.sqrt(realPart * realPart + imagPart * imagPart);
                        else if (complexMode.equals(ComplexMode.PHASE))
                        {
                            if (realPart == 0.0D && imagPart == 0.0D)
                                dReturn = 0.0D;
                            else
                                dReturn = Math.atan2(imagPart, realPart);
                        }
                    } // else

                    values[i] = dReturn;
                    // One step down a column is width pixels, which is 2 * width doubles.
                    cumIdx += this.width;
                } // looping over elements in the range

                break;

            default:
        } // switch

        return values;
    } // getValuesInRegion

    @Override
    public synchronized void restorePixels(Object data)
    {
        double[] newPixels = (double[]) data;
        double[] oldPixels = (double[]) this.pixels;
        // arraySize and offset count doubles, two per pixel. data holds only this slice,
        // interleaved real and imaginary, from index 0.
        int arraySize = this.width * this.height * 2;
        int offset = this.size * 2;

        for (int i = 0; i < arraySize; i++)
            oldPixels[offset + i] = newPixels[i];

        this.invalidateCaches();
    } // restorePixels

    @Override
    public synchronized void invalidate()
    {
        double[] doublePixels = (double[]) this.pixels;
        // Acts only when a mask is set. Both parts of each pixel whose mask bit is clear are
        // zeroed, with mask bit i mapping to pixel size + i.
        if (this.mask != null)
        {
            int s = this.mask.size();
            for (int i = 0; i < s; i++)
            {
                if (!this.mask.get(i))
                {
                    doublePixels[2 * (this.size + i)] = 0.0D;
                    doublePixels[2 * (this.size + i) + 1] = 0.0D;
                }
            }
            // Dropping the mask makes a repeat call do nothing. super.invalidate is reached only
            // after a mask has been applied.
            this.mask = null;
            this.invalidateCaches();
            super.invalidate();
        }
    } // invalidate

    @Override
    public Object getRawPixel(final int c,
                              final int r)
    {
        // Returns a DoubleComplex, or null off the grid.
        return this.getDoubleComplex(c, r);
    } // getRawPixel

} // ViewableSlice$DoubleComplex
