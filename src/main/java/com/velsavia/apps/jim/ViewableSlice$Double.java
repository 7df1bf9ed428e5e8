package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.List;

/**
 * A Double viewable slice.
 */
class ViewableSlice$Double extends ViewableSlice
{
    /**
     * Constructs a new slice, from a pixel array of type {@link PixelDataType#DOUBLE DOUBLE}.
     *
     * @param parentImage the ViewableImage that this slice belongs to.
     * @param pixelData   slice pixel data.
     * @param colourMap   the initial colour mapping to use for the pixel data.
     * @param pixelWidth  the image width in pixels.
     * @param pixelHeight the image height in pixels.
     * @param startOffset the position, in the pixel data array, of the start of the data for this slice.
     */
    public ViewableSlice$Double(final ViewableImage parentImage,
                                final double[] pixelData,
                                final ColourMapping colourMap,
                                final int pixelWidth,
                                final int pixelHeight,
                                final int startOffset,
                                final boolean hdrValueRange,
                                final MasterMainDisplayFrame masterFrame)
    {
        // One double per pixel, at index size + r * width + c. For example, width 8, size 64, c 2,
        // r 1 gives 74.
        super(parentImage,
              pixelData,
              PixelDataType.DOUBLE,
              pixelWidth,
              pixelHeight,
              startOffset,
              colourMap,
              hdrValueRange,
              masterFrame);
    } // constructor

    @Override
    public double getPixelValue(final int c, final int r, final ComplexMode mode)
    {
        // Off-grid locations read as 0.0, and the complex mode is ignored.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return 0.0D;

        return ((double[]) this.pixels)[this.size + r * this.width + c];
    } // getPixelValue

    /**
     * Gets a Double value at the requested location in the slice.
     *
     * @param c the pixel column, counting from left to right.
     * @param r the pixel row, counting from bottom to top.
     * @return the double value, or null if there is no data at the requested location.
     */
    public Double getDouble(final int c, final int r)
    {
        // Off-grid locations return null, so callers can tell "no data" apart from a stored 0.0.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return null;

        return ((double[]) this.pixels)[this.size + r * this.width + c];
    } // getDouble

    /**
     * Puts a new value at the requested position
     *
     * @param pixel the new pixel value.
     * @param c     the pixel column, counting from left to right.
     * @param r     the pixel row, counting from bottom to top.
     */
    @Override
    public void putPixels(final Object pixel,
                          final int c,
                          final int r)
    {
        // Off-grid writes are dropped. The pixel must be a Double; it is unboxed into the array.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return;

        ((double[]) this.pixels)[this.size + r * this.width + c] = (Double) pixel;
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
                ((double[]) this.pixels)[this.size + p.row * this.width + p.column] = (Double) p.value;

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
                                      ComplexMode newMode)
    {
        double[] values = new double[length];
        int i, cumIdx;
        double[] pixelArray = (double[]) this.pixels;

        // dim1 0 reads row sliceIndex from column start; dim1 1 reads column sliceIndex from row
        // start, stepping width. The complex mode is ignored. No bounds check is made, and any
        // other dim1 returns length zeros.
        switch (dim1)
        {
            case 0: // row
                cumIdx = this.size + sliceIndex * this.width + start;
                for (i = cumIdx; i < cumIdx + length; i++)
                    values[i - cumIdx] = pixelArray[i];
                break;

            case 1: // column
                cumIdx = this.size + start * this.width + sliceIndex;
                for (i = 0; i < length; i++)
                {
                    values[i] = pixelArray[cumIdx];
                    cumIdx += this.width;
                }
                break;

            default:
        } // switch

        return values;
    } // getValuesInRegion

    @Override
    public synchronized void restorePixels(Object data)
    {
        // data holds only this slice's width * height values, from index 0. They are copied into
        // the shared array from index size.
        double[] newPixels = (double[]) data;
        double[] oldPixels = (double[]) this.pixels;
        int arraySize = this.width * this.height;

        for (int i = 0; i < arraySize; i++)
            oldPixels[this.size + i] = newPixels[i];

        this.invalidateCaches();
    } // restorePixels

    @Override
    public synchronized void invalidate()
    {
        double[] doublePixels = (double[]) this.pixels;
        // Acts only when a mask is set. Pixels whose mask bit is clear are set to 0.0, with mask
        // bit i mapping to index size + i.
        if (this.mask != null)
        {
            int s = this.mask.size();
            for (int i = 0; i < s; i++)
            {
                if (!this.mask.get(i))
                    doublePixels[this.size + i] = 0.0D;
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
        // Returns a Double, or null off the grid.
        return this.getDouble(c, r);
    } // getRawPixel
} // ViewableSlice$Double
