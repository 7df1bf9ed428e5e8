package com.velsavia.apps.picture;

import com.velsavia.image.InvalidImageException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to encapsulate an ordered list of pictures.
 */
public class ImageStack
{
    /**
     * Insertion order is slice order.
     */
    private final List<BufferedImage> images = new LinkedList<BufferedImage>();
    private final int width;
    private final int height;
    private final float pixelWidth;
    private final float pixelHeight;
    private final PictureFormat format;
    /**
     * Starts true and can only become false as pictures are added.
     */
    private       boolean grayscale = true;

    /**
     * Creates an ImageStack using a single picture.
     * At least one of the pixel size or the field-of-view must be specified.
     * If both are specified, the pixel size is used.
     *
     * @param image          a BufferedImage.
     * @param pixelSize      The pixel size of the input data, in mm (if known, or null).
     * @param fieldOfViewSize The field-of-view size, in mm (if known, or null).
     * @param pictureFormat  The {@link PictureFormat} of the picture.
     *
     * @throws InvalidImageException if neither the pixel size nor the field-of-view is specified,
     * or if a specified size is not positive.
     */
    ImageStack(final BufferedImage image,
               final float[] pixelSize,
               final float[] fieldOfViewSize,
               final PictureFormat pictureFormat)
            throws InvalidImageException
    {
        // At least one size source is required, and any supplied size must be strictly positive on
        // both axes.
        if (pixelSize == null && fieldOfViewSize == null)
            throw new InvalidImageException("pixel size cannot be determined from the image and must be specified");
        if (pixelSize != null)
        {
            if (pixelSize[0] <= 0)
                throw new InvalidImageException("invalid pixel width: " + pixelSize[0]);
            if (pixelSize[1] <= 0)
                throw new InvalidImageException("invalid pixel height: " + pixelSize[1]);
        }
        if (fieldOfViewSize != null)
        {
            if (fieldOfViewSize[0] <= 0)
                throw new InvalidImageException("invalid field-of-view width: " + fieldOfViewSize[0]);
            if (fieldOfViewSize[1] <= 0)
                throw new InvalidImageException("invalid field-of-view height: " + fieldOfViewSize[1]);
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
        // An explicit pixel size wins over the field of view. Example: a 240 mm field of view over
        // 480 pixels gives 0.5 mm.
        if (pixelSize != null)
        {
            this.pixelWidth = pixelSize[0];
            this.pixelHeight = pixelSize[1];
        }
        else
        {
            this.pixelWidth = fieldOfViewSize[0] / (float)this.width;
            this.pixelHeight = fieldOfViewSize[1] / (float)this.height;
        }
        this.format = pictureFormat;
        this.images.add(image);
        this.grayscale = this.isGrayImage(image); // grey if every pixel has equal red, green and blue
    }


    /**
     * Adds a picture to the collection.
     *
     * @param image the image to add.
     */
    void addImage(final BufferedImage image) throws InvalidImageException
    {
        // Only size is checked. The format of later pictures is not recorded, so getFormat reports
        // the first picture's format.
        if (image.getWidth() != this.width ||
            image.getHeight() != this.height)
            throw new InvalidImageException("cannot handle multi-frame pictures with mixed picture sizes");
        this.images.add(image);
        // Once one picture is colour, later pictures are not scanned.
        if (this.grayscale)
            this.grayscale = this.isGrayImage(image);
    } // addImage()

    /**
     * Gets one picture in the image stack.
     *
     * @param i the index of the picture.
     * @return a BufferedImage.
     */
    public BufferedImage getImage(final int i)
    {
        // Index access on a linked list walks from the nearer end, so each call costs time
        // proportional to the distance.
        return this.images.get(i);
    } // getImage()

    /**
     * Gets the width of the collection of pictures.
     *
     * @return the image width.
     */
    int getWidth()
    {
        return this.width;
    } // getWidth()

    /**
     * Gets the height of the collection of pictures.
     *
     * @return the image height.
     */
    int getHeight()
    {
        return this.height;
    } // getHeight()

    /**
     * Gets the number of pictures in the stack.
     *
     * @return a positive number.
     */
    int getNumImages()
    {
        return this.images.size();
    } // getNumImages()

    /**
     * Gets the pixel width.
     *
     * @return a positive pixel width, in mm
     */
    float getPixelWidth()
    {
        return this.pixelWidth;
    } // getPixelWidth()

    /**
     * Gets the pixel height.
     *
     * @return a positive pixel height, in mm
     */
    float getPixelHeight()
    {
        return this.pixelHeight;
    } // getPixelHeight()

    /**
     * Gets the original picture format.
     *
     * @return the {@link PictureFormat} of the first picture.
     */
    PictureFormat getFormat()
    {
        return this.format;
    } // getFormat()

    /**
     * Gets whether all pictures in this collection are grayscale images.
     *
     * @return true if all the images are grey.
     */
    boolean isGrayscale()
    {
        return this.grayscale;
    } // isGrayscale()

    /**
     * Appends another ImageStack to this one.
     *
     * @param that an ImageStack.
     *
     * @throws InvalidImageException if the number of rows or columns is different to this one.
     */
    void appendStack(ImageStack that)
        throws InvalidImageException
    {
        // Only this stack's pixel size and format are kept; those of the appended stack are
        // discarded.
        if (this.width != that.width)
            throw new InvalidImageException("mixed number of columns; cannot stack in 3-D");

        if (this.height != that.height)
            throw new InvalidImageException("mixed number of rows; cannot stack in 3-D");

        // append images
        for (BufferedImage image : that.images)
            this.addImage(image);

    } // appendStack()

    /**
     * Scans with this stack's width and height, so the image must already match them. The scan
     * stops at the first pixel whose channels differ; alpha is ignored.
     */
    private boolean isGrayImage(final BufferedImage image)
    {
        for (int y = 0; y < this.height; y++)
        {
            for (int x = 0; x < this.width; x++)
            {
                Color c = new Color(image.getRGB(x, y));
                if (c.getRed() != c.getGreen() || c.getRed() != c.getBlue())
                    return false;
            } // for each column x
        } // for each row y
        return true;
    } // isGrayImage()

} // ImageStack class
