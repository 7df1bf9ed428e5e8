package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.BitSet;

import java.util.List;

/**
 * A Binary viewable slice.
 */
class ViewableSlice$Binary extends ViewableSlice
{
    /**
     * Constructs a new slice, from a pixel array of type {@link PixelDataType#BINARY BINARY}.
     *
     * @param parentImage the ViewableImage that this slice belongs to.
     * @param pixelData   slice pixel data stored as packed bits.
     * @param colourMap   the colour mapping to use for the pixel data.
     * @param pixelWidth  the image width in pixels.
     * @param pixelHeight the image height in pixels.
     * @param startOffset the position, in the pixel data array, of the start of the data for this slice.
     */
    public ViewableSlice$Binary(final ViewableImage parentImage,
                                final BitSet pixelData,
                                final ColourMapping colourMap,
                                final int pixelWidth,
                                final int pixelHeight,
                                final int startOffset,
                                final boolean hdrValueRange,
                                final MasterMainDisplayFrame masterFrame)
    {
        // One bit per pixel: the methods below read and write bit size + r * width + c of the
        // shared BitSet. For example, width 4, size 32, c 1, r 2 gives bit 32 + 8 + 1 = 41.
        super(parentImage,
              pixelData,
              PixelDataType.BINARY,
              pixelWidth,
              pixelHeight,
              startOffset,
              colourMap,
              hdrValueRange,
              masterFrame);
    } // constructor

    @Override
    public double getPixelValue(final int c, final int r, final ComplexMode complexMode)
    {
        // Off-grid locations read as 0.0 rather than throwing. A set bit reads as 1.0 and a clear
        // bit as 0.0.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return 0.0D;

        return (((BitSet) this.pixels).get(this.size + r * this.width + c)) ? 1.0D : 0.0D;
    } // getPixelValue

    /**
     * Gets a Boolean value at the requested location in the slice.
     *
     * @param c the pixel column, counting from left to right.
     * @param r the pixel row, counting from bottom to top.
     * @return the boolean value, or null if there is no data at the requested location.
     */
    public Boolean getBoolean(final int c, final int r)
    {
        // Off-grid locations return null, so callers can tell "no data" apart from a clear bit.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return null;

        return ((BitSet) this.pixels).get(this.size + r * this.width + c);
    } // getBoolean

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
        // Off-grid writes are dropped without error. The pixel must be a Boolean, or the cast
        // throws.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return;

        ((BitSet) this.pixels).set(this.size + r * this.width + c, ((Boolean) pixel).booleanValue());
        // Caches are invalidated on every call. For many pixels, applyPixelEdits avoids the
        // repeated cost.
        this.invalidateCaches();

    } // putPixels

    /**
     * Apply an edit to the pixel values.
     *
     * This routine is faster than calling putPixels for many pixels, as putPixels invalidates the caches after
     * every call.
     *
     * @param newPixelValues   list of the new values. Note that any pixel at an illegal location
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
                ((BitSet) this.pixels).set(this.size + p.row * this.width + p.column, ((Boolean) p.value).booleanValue());

        } // looping over list of pixel values

        // The image cache is cleared even when the other caches are kept, because the bits have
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
        BitSet bitSet = (BitSet) this.pixels;
        int i, cumIdx;

        // dim1 0 reads row sliceIndex from column start; dim1 1 reads column sliceIndex from row
        // start, stepping width bits per value. No bounds check is made here. Any other dim1
        // returns length zeros, and an empty array when length is 0.
        switch (dim1)
        {
            case 0: // row
                cumIdx = this.size + sliceIndex * this.width + start;
                for (i = cumIdx; i < cumIdx + length; i++)
                    values[i - cumIdx] = bitSet.get(i) ? 1.0d : 0.0d;
                break;

            case 1: // column
                cumIdx = this.size + start * this.width + sliceIndex;
                for (i = 0; i < length; i++)
                {
                    values[i] = bitSet.get(cumIdx) ? 1.0d : 0.0d;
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
        // data holds only this slice's width * height bits, from bit 0. They are copied to bit
        // size onward of the shared set. Synchronized, like invalidate, so a restore and a mask
        // application never interleave.
        BitSet newPixels = (BitSet) data;
        BitSet oldPixels = (BitSet) this.pixels;
        int arraySize = this.width * this.height;

        for (int i = 0; i < arraySize; i++)
            oldPixels.set(this.size + i, newPixels.get(i));

        this.invalidateCaches();
    } // restorePixels

    @Override
    public synchronized void invalidate()
    {
        BitSet bits = (BitSet) this.pixels;
        // Acts only when a mask is set. Mask bit i maps to slice bit size + i, in row-major slice
        // order, and pixels whose mask bit is clear are cleared. Pixels whose mask bit is set keep
        // their value.
        if (this.mask != null)
        {
            int s = this.mask.size();
            for (int i = 0; i < s; i++)
            {
                if (!this.mask.get(i))
                    bits.clear(this.size + i);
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
        // Returns a Boolean, or null off the grid.
        return this.getBoolean(c, r);
    } // getRawPixel

} // ViewableSlice$Binary
