package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.util.List;

/**
 * A colour packed viewable slice.
 */
class ViewableSlice$ColourPacked extends ViewableSlice
{
    /**
     * Constructs a new slice, from a pixel array of type {@link PixelDataType#COLOURPACKED COLOURPACKED}.
     *
     * @param parentImage the ViewableImage that this slice belongs to.
     * @param pixelData   slice pixel data.
     * @param pixelWidth  the image width in pixels.
     * @param pixelHeight the image height in pixels.
     * @param startOffset the position, in the pixel data array, of the start of the data for this slice.
     */
    public ViewableSlice$ColourPacked(final ViewableImage parentImage,
                                      final byte[] pixelData,
                                      final int pixelWidth,
                                      final int pixelHeight,
                                      final int startOffset,
                                      final boolean hdrValueRange,
                                      final MasterMainDisplayFrame masterFrame)
    {
        // Four bytes per pixel: bytes 0, 1 and 2 of each group are red, green and blue. putPixels
        // and applyPixelEdits never write the fourth byte; restorePixels and invalidate do.
        super(parentImage,
              pixelData,
              PixelDataType.COLOURPACKED,
              pixelWidth,
              pixelHeight,
              startOffset,
              (ColourMapping) null,
              hdrValueRange,
              masterFrame);
    } // constructor

    /**
     * Inspect the pixel value at the given location.
     *
     * @param c           the pixel's column number (counting from the left).
     * @param r           the pixel's row number.
     * @param complexMode ignored.
     * @return a double, representing the luminance of the pixel at the given location.
     */
    @Override
    public double getPixelValue(final int c, final int r, final ComplexMode complexMode)
    {
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return 0.0D;

        // Pixel data starts at byte 4 * (size + r * width + c). For example, width 10, size 100, c
        // 3, r 2 gives byte 4 * 123 = 492. Off-grid reads give 0.0, and the fourth byte plays no
        // part in the luminance.
        return PixelDataType.toLuminance(((byte[]) this.pixels)[4 * (this.size + r * this.width + c)], // red
                                         ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 1], // green
                                         ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 2]); // blue
    } // getPixelValue

    /**
     * Gets a Colour value at the requested location in the slice.
     *
     * @param c the pixel column, counting from left to right.
     * @param r the pixel row, counting from bottom to top.
     * @return the colour, or null if there is no data at the requested location.
     */
    public Color getColour(final int c, final int r)
    {
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return null;

        // Java bytes are signed, so & 0xff turns a stored -56 back into 200 before it reaches the
        // Color constructor.
        return new Color(((byte[]) this.pixels)[4 * (this.size + r * this.width + c)] & 0xff,
                         ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 1] & 0xff,
                         ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 2] & 0xff);
    } // getColour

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
        // Off-grid writes are dropped. The pixel must be a java.awt.Color, or the cast throws.
        if (c < 0 || c >= this.width || r < 0 || r >= this.height)
            return;

        Color newColour = (Color) pixel;
        // Casting to byte keeps the low 8 bits, so a component of 200 is stored as -56. getColour
        // masks it back.
        byte red = (byte) (newColour.getRed() & 0xff);
        byte green = (byte) (newColour.getGreen() & 0xff);
        byte blue = (byte) (newColour.getBlue() & 0xff);

        ((byte[]) this.pixels)[4 * (this.size + r * this.width + c)] = red;
        ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 1] = green;
        ((byte[]) this.pixels)[4 * (this.size + r * this.width + c) + 2] = blue;
        // Caches are invalidated on every call. Batch edits should go through applyPixelEdits.
        this.invalidateCaches();

    } // putPixels

    /**
     * Apply an edit to the pixel values.
     *
     * This routine is faster than calling putPixels for many pixels, as putPixels invalidates the caches after
     * every call.
     *
     * @param newPixelValues   list of pixel values. Note that any pixel at an illegal location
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
                Color newColour = (Color) p.value;
                byte red = (byte) (newColour.getRed() & 0xff);
                byte green = (byte) (newColour.getGreen() & 0xff);
                byte blue = (byte) (newColour.getBlue() & 0xff);

                ((byte[]) this.pixels)[4 * (this.size + p.row * this.width + p.column)] = red;
                ((byte[]) this.pixels)[4 * (this.size + p.row * this.width + p.column) + 1] = green;
                ((byte[]) this.pixels)[4 * (this.size + p.row * this.width + p.column) + 2] = blue;
            }
        } // looping over list of pixel values

        // The image cache is cleared even when the other caches are kept, because the colours have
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
        byte[] pixelArray = (byte[]) this.pixels;

        // i and cumIdx count pixels, and each is multiplied by 4 to find the red byte. The complex
        // mode is ignored. No bounds check is made, and any other dim1 returns length zeros.
        switch (dim1)
        {
            case 0: // row
                cumIdx = this.size + sliceIndex * this.width + start;
                for (i = cumIdx; i < cumIdx + length; i++)
                {
                    values[i - cumIdx] = PixelDataType.toLuminance(pixelArray[4 * i],
                                                                   pixelArray[4 * i + 1],
                                                                   pixelArray[4 * i + 2]);
                }
                break;

            case 1: // column
                cumIdx = this.size + start * this.width + sliceIndex;
                for (i = 0; i < length; i++)
                {
                    values[i] = PixelDataType.toLuminance(pixelArray[4 * cumIdx],
                                                          pixelArray[4 * cumIdx + 1],
                                                          pixelArray[4 * cumIdx + 2]);
                    // Moving one row down the column skips width pixels, which is 4 * width bytes.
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
        byte[] oldPixels = (byte[]) this.pixels;
        byte[] newPixels = (byte[]) data;
        int arraySize = this.width * this.height;
        // The slice's byte offset is four times its pixel offset. data holds only this slice, all
        // four bytes per pixel, from index 0.
        int offset = this.size * 4;

        // The copy covers 4 * width * height bytes, so the fourth byte of every pixel is restored
        // too.
        for (int i = 0; i < arraySize * 4; i++)
            oldPixels[offset + i] = newPixels[i];

        this.invalidateCaches();
    } // restorePixels

    @Override
    public synchronized void invalidate()
    {
        byte[] bytes = (byte[]) this.pixels;
        // Acts only when a mask is set. For each clear mask bit, all four bytes of that pixel are
        // zeroed. offset advances 4 bytes per mask bit, starting at this slice's first byte.
        if (this.mask != null)
        {
            int s = this.mask.size();
            int offset = this.size * 4;

            for (int i = 0; i < s; i++)
            {
                if (!this.mask.get(i))
                {
                    bytes[offset] = 0;
                    bytes[offset + 1] = 0;
                    bytes[offset + 2] = 0;
                    bytes[offset + 3] = 0;
                }
                offset += 4;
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
        // Returns a Color, or null off the grid.
        return this.getColour(c, r);
    } // getRawPixel
} // ViewableSlice$ColourPacked
