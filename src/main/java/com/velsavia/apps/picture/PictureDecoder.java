package com.velsavia.apps.picture;

import com.velsavia.apps.picture.codec.PictureCodec;
import com.velsavia.apps.picture.io.source.ByteArrayInput;
import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Base class for picture decoders.
 * Derived classes must implement the method(s) for decoding input data to buffered image(s).
 * There is one overloaded method for each input type: a {@link PictureSource} or a byte array.
 */
abstract public class PictureDecoder extends PictureCodec
{

    /**
     * Decodes the input to a decoded picture.
     *
     * @param in the data to read from.
     * @return a {@link DecodedPicture}.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public abstract DecodedPicture decode(final PictureSource in)
          throws PictureException, IOException;

    /**
     * Decodes the input to a decoded picture.
     *
     * @param in the data to read from.
     * @return a {@link DecodedPicture}.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public final DecodedPicture decode(final byte[] in)
          throws PictureException, IOException
    {
        // Every byte-array overload wraps the array and delegates to the PictureSource version.
        // Subclasses implement only the abstract method, and final keeps the two paths from
        // diverging.
        return this.decode(new ByteArrayInput(in));
    } // decode()

    /**
     * Converts input data to buffered images. The default implementation returns a list
     * holding the single decoded image.
     *
     * @param in the input data.
     * @return an array list of {@link BufferedImage}s.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public ArrayList<BufferedImage> decodeAll(final PictureSource in)
        throws PictureException, IOException
    {
        // Yields exactly one image. Decoders for multi-frame formats must override this to return
        // every frame.
        final BufferedImage image = this.decodeImage(in);
        final ArrayList<BufferedImage> results = new ArrayList<BufferedImage>();
        results.add(image);
        return results;
    } // decodeAll()

    /**
     * Converts input data to buffered images.
     *
     * @param in the data to read from.
     * @return an array list of {@link BufferedImage}s.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public final ArrayList<BufferedImage> decodeAll(final byte[] in)
        throws PictureException, IOException
    {
        // Uses whichever decodeAll(PictureSource) the subclass provides, so a multi-frame override
        // applies here as well.
        return this.decodeAll(new ByteArrayInput(in));
    } // decodeAll()

    /**
     * Converts input data to a buffered image.
     *
     * @param in the data to read from.
     * @return a {@link BufferedImage}.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public abstract BufferedImage decodeImage(final PictureSource in)
        throws PictureException, IOException;

    /**
     * Converts input data to a buffered image.
     *
     * @param in the data to read from.
     * @return a {@link BufferedImage}.
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public final BufferedImage decodeImage(final byte[] in)
        throws PictureException, IOException
    {
        // Delegates to the subclass's decodeImage(PictureSource). The array is wrapped, not parsed
        // here.
        return this.decodeImage(new ByteArrayInput(in));
    } // decodeImage()

    /**
     * Reads the dimension of a picture, in pixels.
     *
     * @param in picture data to read from.
     * @return the {@link Dimension} of the picture (in pixels).
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public abstract Dimension readDimension(final PictureSource in)
        throws PictureException, IOException;

    /**
     * Reads the dimension of a picture, in pixels.
     *
     * @param in picture data to read from.
     * @return the {@link Dimension} of the picture (in pixels).
     * @throws PictureException if there is a format error in the input file.
     * @throws IOException if there is an error during a read.
     */
    public final Dimension readDimension(final byte[] in)
        throws PictureException, IOException
    {
        // Delegates to the subclass's readDimension(PictureSource), which reports the size in
        // pixels.
        return this.readDimension(new ByteArrayInput(in));
    } // readDimension()

} // PictureDecoder abstract class
