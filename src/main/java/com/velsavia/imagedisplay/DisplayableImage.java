package com.velsavia.imagedisplay;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.BitSet;

/**
 * The interface to images which can be displayed.
 */
public interface DisplayableImage extends ReadableImage {
    /**
     * Get the image slice or frame number selected for display.
     */
    public Integer getSelectedSlice();

    /**
     * Sets the image slice number/frame number selected for display.
     *
     * @param sliceNumber the slice number to display (0 = first).
     */
    public void setSelectedSlice(int sliceNumber);

    /**
     * Loads the bit mask of the pixels of the slice with the specified slice number.
     *
     * @param sliceNumber the slice number to load (0 = first).
     * @param bitMask     the bit mask for the slice.
     * @throws DisplayableImageException if the slice could not be loaded.
     */
    public void loadPixelMask(int sliceNumber, BitSet bitMask) throws DisplayableImageException;

    /**
     * Clears the bit mask of the pixels of the slice with the specified slice number.
     *
     * @param sliceNumber the slice number (0 = first).
     */
    public void clearPixelMask(int sliceNumber);

    /**
     * Sets the display mode of this image.
     *
     * @param mode the display mode.
     */
    public void setDisplayMode(int mode);

    /**
     * Returns the class of the image underlying this DisplayableImage.
     */
    public Class<? extends ReadableImage> getImageClass();

    /**
     * Sets the pixels of a slice of this DisplayableImage to the pixels in an array.
     *
     * @param pixels            the pixels as a primitive type array, whose type is image-dependant.
     * @param sliceNumber       the slice number to set (0 = first).
     * @param forUndoOnly       true if the pixels are set for an undo operation only.
     */
    public void setPixels(Object pixels, int sliceNumber, boolean forUndoOnly);

}
