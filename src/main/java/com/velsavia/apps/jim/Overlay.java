package com.velsavia.apps.jim;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Objects of this class contain information about the extent of an overlay on a FrameView.
 */
final class Overlay
{
    private byte[] buff = null; // row buffer reused when clearing
    private final Dimension baseSize;         // size of this overlay
    private final Dimension viewSize;         // size of the viewing panel on which the main image is displayed
    private Dimension displaySize;      // size of the main image when displayed at current zoom
    /**
     * When set, getDisplayImage returns a copy with alpha halved.
     */
    private boolean halfAlpha;

    final Rectangle bounds; // view within the base image

    private BufferedImage image = null; // a BufferedImage with the same dimensions as the overlay.

    BufferedImage halfAlphaImage = null; // cached copy of image with halved alpha

    /**
     * Create an Overlay, with the same dimensions as the display.
     *
     * @param width  width of the parent display, in pixels.
     * @param height height of the parent display, in pixels.
     */
    Overlay(int width,
            int height)
    {
        // The overlay covers the whole display from the origin. The display size starts at 0 by 0
        // until setDisplaySize is called.
        this(width, height, new Rectangle(width, height), width, height, 0, 0, false);
    }

    /**
     * Create an Overlay, with the same dimensions as the display.
     *
     * @param width   width of the parent display, in pixels.
     * @param height  height of the parent display, in pixels.
     * @param halfAlpha whether the display image has its alpha halved
     */
    Overlay(int width,
            int height,
            boolean halfAlpha)
    {
        this(width, height, new Rectangle(width, height), width, height, 0, 0, halfAlpha);
    }

    /**
     * Create an Overlay.
     *
     * @param width         width of the overlay to create, in pixels.
     * @param height        height of the overlay to create, in pixels.
     * @param bounds        the bounds of the overlay in the parent display.
     * @param viewWidth     width of the viewing panel on which the display is placed.
     * @param viewHeight    height of the viewing panel on which the display is placed.
     * @param displayWidth  width of the main image to display at the current zoom.
     * @param displayHeight height of the main image to display at the current zoom.
     * @param halfAlpha     whether the display image has its alpha halved
     */
    Overlay(int width,
            int height,
            Rectangle bounds,
            int viewWidth,
            int viewHeight,
            int displayWidth,
            int displayHeight,
            boolean halfAlpha)
    {
        this.baseSize = new Dimension(width, height);
        this.setDisplaySize(displayWidth, displayHeight);
        this.viewSize = new Dimension(viewWidth, viewHeight);
        this.bounds = bounds;
        this.halfAlpha = halfAlpha;

        // TYPE_4BYTE_ABGR gives four bytes per pixel, which clear relies on. A new BufferedImage
        // starts fully transparent.
        this.image = new BufferedImage(width,
                height,
                BufferedImage.TYPE_4BYTE_ABGR);
    } // Overlay()

    /**
     * Clears this overlay, by setting it totally transparent.
     */
    void clear()
    {
        // clear it row by row with a zeroed byte array
        int width = (int) this.baseSize.getWidth();
        int height = (int) this.baseSize.getHeight();
        // The buffer is reallocated only when the width changes. A width of 100 needs 400 bytes,
        // and all-zero bytes give alpha 0, so every pixel becomes transparent.
        if ((this.buff == null) || (this.buff.length != width * 4))
            this.buff = new byte[width * 4];    // four bytes per pixel
        WritableRaster outRaster = this.image.getRaster();
        for (int y = 0; y < height; y++)
            outRaster.setDataElements(0, y, width, 1, this.buff);
        // The cached half-alpha copy was made from the old contents, so it is dropped.
        halfAlphaImage = null;
        return;
    } // clear()

    /**
     * Gets the base size of this overlay.
     *
     * @return the base size of this overlay in pixels.
     */
    Dimension getBaseSize()
    {
        return this.baseSize;
    }

    /**
     * Set whether the display image has its alpha halved.
     *
     * @param halfAlpha true if the display image has its alpha halved
     */
    void setHalfAlpha(boolean halfAlpha)
    {
        // The cached copy is discarded only when the flag actually changes.
        if (this.halfAlpha != halfAlpha)
            this.halfAlphaImage = null;
        this.halfAlpha = halfAlpha;
    }

    /**
     * Gets the BufferedImage that this overlay contains.
     *
     * @return the BufferedImage that this overlay contains.
     */
    BufferedImage getImage()
    {
        return this.image;
    }

    /**
     * Gets the image to display for this overlay; if the flag is set, this is a copy of the
     * overlay image with its alpha halved.
     *
     * @return the BufferedImage to display.
     */
    BufferedImage getDisplayImage()
    {
        // The half-alpha copy is built lazily and reused until clear or setHalfAlpha drops it.
        // Drawing into getImage afterwards is not reflected in the copy until then.
        if (this.halfAlpha)
        {
            // need to create a special image
            if (this.halfAlphaImage == null)
            {
                // we don't already have it
                int width = this.image.getWidth();
                int height = this.image.getHeight();
                this.halfAlphaImage = new BufferedImage(width,
                        height,
                        BufferedImage.TYPE_4BYTE_ABGR);
                int[] scanLine = new int[width];
                for (int row = 0; row < height; row++)
                {
                    scanLine = this.image.getRGB(0, row, width, 1, scanLine, 0, 1);
                    for (int col = 0; col < width; col++)
                        scanLine[col] = (((scanLine[col] >> 24) & 0xFF) / 2) << 24 |  // halve alpha
                                (scanLine[col] & 0x00FFFFFF);                        // copy RGB
                    this.halfAlphaImage.setRGB(0, row, width, 1, scanLine, 0, 1);
                }

            }
            return this.halfAlphaImage;
        } else
            // flag not set, so just return the image
            return this.image;
    } // getDisplayImage()

    /**
     * Get the size of the viewing panel on which the main image is displayed.
     *
     * @return the size of the viewing panel.
     */
    Dimension getViewSize()
    {
        return this.viewSize;
    }

    /**
     * Set the size of the main image as displayed at the current zoom.
     *
     * @param width  the display width in pixels.
     * @param height the display height in pixels.
     */
    void setDisplaySize(int width,
                        int height)
    {
        this.displaySize = new Dimension(width, height);
    }

    /**
     * Get the size of the main image as displayed at the current zoom.
     *
     * @return the main image size as displayed at the current zoom.
     */
    Dimension getDisplaySize()
    {
        return this.displaySize;
    }

    /**
     * Returns a descriptive string about this Overlay.
     *
     * @return a string describing this overlay.
     */
    @Override
    public String toString()
    {
        return "Overlay width=" + this.baseSize.width + ", height=" + this.baseSize.height;
    }

} // Overlay
