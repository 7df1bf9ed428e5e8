/*
 * Parses the fixed-layout control block that starts at an IMGF offset and later uses it to fetch
 * the image samples. The constructor seeks to that offset and reads big-endian fields in on-disk
 * order, rejecting bad dimensions or bit depths and keeping each pointer/length pair as read.
 * readPixels relies on the columns, rows, compression and pixelOffset set by the constructor: it
 * re-reads the pixel data offset, seeks to the samples, lets the Compression decode them and then
 * adds the stored pixel offset. getHeaderLength and toString report the parsed values.
 */
package com.velsavia.dicom.genesis;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.Input;
import com.velsavia.platform.Platform;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Control header for a Gems Genesis image.
 * <p>
 * The offsets are given here in bytes, as with the internal file header.
 */
class ControlHeader
{
    /**
     * the header length in bytes
     */
    int headerLength = 0x0000072;
    int magicNumber;
    /**
     * Relative to the IMGF offset; readPixels overwrites it with a freshly read value, adjusted
     * when the IMGF offset needs it, so toString afterwards shows that value.
     */
    int pixelDataOffset;
    int columns;
    int rows;
    int bitsPerPixel;
    /**
     * Decides how readPixels decodes the samples, since readPixels hands decoding to this object.
     */
    Compression compression;
    int backgroundShade;
    int endAroundCarrySum;
    /**
     * Each Pointer/Length pair here and below is filled from two consecutive ints and kept exactly
     * as read.
     */
    int uniqueIdPointer;
    int uniqueIdLength;
    int unpackHeaderPointer;
    int unpackHeaderLength;
    int compressionHeaderPointer;
    int compressionHeaderLength;
    int histogramHeaderPointer;
    int histogramHeaderLength;
    int textPlanePointer;
    int textPlaneLength;
    int graphicsPlanePointer;
    int graphicsPlaneLength;
    int databaseHeaderPointer;
    int databaseHeaderLength;
    /**
     * Added to every decoded sample in readPixels; a value of zero leaves the samples untouched.
     */
    int pixelOffset;
    int userDataPointer;
    int userDataLength;
    int suiteHeaderPointer;
    int suiteHeaderLength;
    int examHeaderPointer;
    int examHeaderLength;
    int seriesHeaderPointer;
    int seriesHeaderLength;
    int imageHeaderPointer;
    int imageHeaderLength;

    /**
     * Every field is read sequentially from the stream, so the order of reads must match the
     * on-disk layout; moving any read shifts all later fields. A file too short for the block ends
     * in an IOException from the stream.
     */
    ControlHeader(RandomAccessFile stream, long imgfOffset, boolean extendedHeader)
            throws InvalidImageException, IOException
    {
        // All following reads depend on this position, and RandomAccessFile.readInt/readShort read
        // big-endian values.
        stream.seek(imgfOffset);
        this.magicNumber = stream.readInt();
        this.pixelDataOffset = stream.readInt();
        this.columns = stream.readInt();
        if (this.columns <= 0)
            throw new InvalidImageException("illegal number of image columns");

        this.rows = stream.readInt();
        if (this.rows <= 0)
            throw new InvalidImageException("illegal number of image rows");

        // The product is formed in long so it cannot wrap: for example 65536 x 65536 = 4294967296
        // exceeds Integer.MAX_VALUE and is rejected, which keeps columns * rows within int for
        // readPixels.
        if ((long) this.columns * (long) this.rows > Integer.MAX_VALUE)
            throw new InvalidImageException("illegal image dimensions " + this.columns + "x" + this.rows);

        this.bitsPerPixel = stream.readInt();
        // Accepts 1 to 64 bits per pixel inclusive.
        if (this.bitsPerPixel <= 0 || this.bitsPerPixel > 64)
            throw new InvalidImageException("illegal number of bits per pixel");

        this.compression = Compression.fromCode(stream.readInt());

        Input.ByteArray(stream, 8); // skip 8 - not sure these are defined.

        this.backgroundShade = stream.readInt();

        Input.ByteArray(stream, 18); /* skip 18 - not sure these are defined. */

        // Read here, but only stored after the optional extended skip, which does not change it.
        short endAroundCarryReadValue = stream.readShort();

        // Extended headers carry 8 extra bytes before the pointer table, and headerLength grows to
        // match, from 0x72 (114) to 122.
        if (extendedHeader)
        {
            Input.ByteArray(stream, 8); /* skip 8 - not sure these are defined. */
            this.headerLength += 8;
        }

        this.endAroundCarrySum = endAroundCarryReadValue;
        // Negative 16-bit values are raised by 65536, so a stored -1 becomes 65535.
        if (this.endAroundCarrySum < 0)
            this.endAroundCarrySum += 65536;

        this.uniqueIdPointer = stream.readInt();
        this.uniqueIdLength = stream.readInt();

        this.unpackHeaderPointer = stream.readInt();
        this.unpackHeaderLength = stream.readInt();

        this.compressionHeaderPointer = stream.readInt();
        this.compressionHeaderLength = stream.readInt();

        this.histogramHeaderPointer = stream.readInt();
        this.histogramHeaderLength = stream.readInt();

        this.textPlanePointer = stream.readInt();
        this.textPlaneLength = stream.readInt();

        this.graphicsPlanePointer = stream.readInt();
        this.graphicsPlaneLength = stream.readInt();

        this.databaseHeaderPointer = stream.readInt();
        this.databaseHeaderLength = stream.readInt();

        // Sits between the database pair and the user data pair, so it must stay read in this
        // position.
        this.pixelOffset = stream.readInt();

        this.userDataPointer = stream.readInt();
        this.userDataLength = stream.readInt();

        this.suiteHeaderPointer = stream.readInt();
        this.suiteHeaderLength = stream.readInt();

        this.examHeaderPointer = stream.readInt();
        this.examHeaderLength = stream.readInt();

        this.seriesHeaderPointer = stream.readInt();
        this.seriesHeaderLength = stream.readInt();

        this.imageHeaderPointer = stream.readInt();
        this.imageHeaderLength = stream.readInt();

    } // ControlHeader(RandomAccessFile stream, long imgfOffset, boolean extendedHeader)


    /**
     * Requires this object to be built by the constructor, because it uses columns, rows,
     * compression and pixelOffset; the caller opens and closes the file.
     */
    public short[] readPixels(RandomAccessFile file,
                              long imgfOffset)
            throws ImageReadException, InvalidImageException
    {
        try
        {
            // The IMGF identifier is 4 bytes, so the pixel data offset int follows straight after
            // it.
            file.seek(imgfOffset + 4); /* skip past the IMGF identifier to get to the offset to the pixel data */
        } catch (IOException ioe2)
        {
            throw new InvalidImageException("error seeking to end of image header");
        }

        try
        {
            // Re-read from the file rather than taken from the field, so the correction below is
            // applied to the stored value each call rather than piling up on the field.
            this.pixelDataOffset = file.readInt();
        } catch (IOException ioe3)
        {
            throw new InvalidImageException("error reading offset to pixel.");
        }

        // Example: with a stored offset of 100 at this IMGF offset, the samples are sought at
        // imgfOffset + 104.
        if (imgfOffset == 0x00000C6C)
            this.pixelDataOffset += 4; /* the data offset is corrected by 4 bytes for images with this IMGF offset */

        try
        {
            // The absolute file position is the IMGF offset plus the relative pixel data offset.
            file.seek(imgfOffset + this.pixelDataOffset); /* seek to the start of the image data */
        } catch (IOException ioe3)
        {
            throw new InvalidImageException("error seeking to start of pixel data at byte " + this.pixelDataOffset);
        }

        // now read the pixel stream
        short[] pixels = this.compression.readPixels(file, this.columns, this.rows);

        int nPixels;
        try
        {
            // The constructor already rejects products above Integer.MAX_VALUE, so this checked
            // multiply guards the same rule again.
            nPixels = Math.multiplyExact(this.columns, this.rows);
        } catch (ArithmeticException ae)
        {
            throw new InvalidImageException("illegal image dimensions " + this.columns + "x" + this.rows);
        }
        // A null or short result is rejected; a longer array is accepted, and only its first
        // nPixels samples get the offset below.
        if (pixels == null || pixels.length < nPixels)
            throw new InvalidImageException("insufficient pixel data for image dimensions " + this.columns + "x" + this.rows);

        // now add on the pixel offset
        if (this.pixelOffset != 0)
        {
            // The compound assignment narrows the int sum back to short, so it wraps: 32767 + 1 is
            // stored as -32768.
            for (int ip = 0; ip < nPixels; ip++)
                pixels[ip] += this.pixelOffset;
        } // if pixelOffset


        // Returns the array produced by the Compression, with the offset already added in place.
        return pixels;

    } // public short[] readPixels(RandomAccessFile file, long imgfOffset)

    /**
     * Get the length of the control header.
     *
     * @return the length of the control header
     */
    public int getHeaderLength()
    {
        // 114 for a standard header, or 122 when the constructor saw an extended header.
        return this.headerLength;
    } // getHeaderLength()


    /**
     * Returns a String representation of this object.
     */
    public String toString()
    {
        // Lists every parsed field except headerLength, in read order, and ends each line with the
        // platform separator so text appended after it starts on a new line.
        String result = "Control Header:" + Platform.LINE_SEPARATOR +
                "  Magic number=" + this.magicNumber + Platform.LINE_SEPARATOR +
                "  Byte displacement to pixel data=" + this.pixelDataOffset + Platform.LINE_SEPARATOR +
                "  Width of image data matrix=" + this.columns + Platform.LINE_SEPARATOR +
                "  Height of image data matrix=" + this.rows + Platform.LINE_SEPARATOR +
                "  Number of bits per image pixel=" + this.bitsPerPixel + Platform.LINE_SEPARATOR +
                "  Compression=" + this.compression.toString() + Platform.LINE_SEPARATOR +
                "  Background shade to use for non-image=" + this.backgroundShade + Platform.LINE_SEPARATOR +
                "  End_around_carry sum of pixels=" + this.endAroundCarrySum + Platform.LINE_SEPARATOR +
                "  Ptr to unique image identifier=" + this.uniqueIdPointer + Platform.LINE_SEPARATOR +
                "  Length of unique image identifier=" + this.uniqueIdLength + Platform.LINE_SEPARATOR +
                "  Ptr to unpack header=" + this.unpackHeaderPointer + Platform.LINE_SEPARATOR +
                "  length of unpack header=" + this.unpackHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to compression header=" + this.compressionHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of compression header=" + this.compressionHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to histogram header=" + this.histogramHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of histogram header=" + this.histogramHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to text plane=" + this.textPlanePointer + Platform.LINE_SEPARATOR +
                "  Length of text plane=" + this.textPlaneLength + Platform.LINE_SEPARATOR +
                "  Ptr to graphics plane=" + this.graphicsPlanePointer + Platform.LINE_SEPARATOR +
                "  Length of graphics plane=" + this.graphicsPlaneLength + Platform.LINE_SEPARATOR +
                "  Ptr to data base header=" + this.databaseHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of data base header=" + this.databaseHeaderLength + Platform.LINE_SEPARATOR +
                "  Value to add to stored pixels=" + this.pixelOffset + Platform.LINE_SEPARATOR +
                "  Ptr to user defined data=" + this.userDataPointer + Platform.LINE_SEPARATOR +
                "  Length of user defined data=" + this.userDataLength + Platform.LINE_SEPARATOR +
                "  Ptr to suite header=" + this.suiteHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of suite header=" + this.suiteHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to exam header=" + this.examHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of exam header=" + this.examHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to series header=" + this.seriesHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of series header=" + this.seriesHeaderLength + Platform.LINE_SEPARATOR +
                "  Ptr to image header=" + this.imageHeaderPointer + Platform.LINE_SEPARATOR +
                "  Length of image header=" + this.imageHeaderLength + Platform.LINE_SEPARATOR;

        return result;
    } // toString()
} // class ControlHeader
