package com.velsavia.image;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RGB_BY_PLANE keeps all red bytes, then all green, then all blue, and each plane is as long as
 * the full pixel count. Both constructors move one plane at a time and reuse the single-plane
 * offsets from SubPixArray.
 */
final class SubRGBByPlanePixArray extends SubPixArray
{
    // Constructor

    /**
     * Creates a SubRGBByPlanePixArray for a sub-array by copying information from an existing RGBByPlanePixArray.
     * <p>
     * The full RGBByPlanePixArray must already have been constructed.
     *
     * @param dst   the destination array for the sub-image.
     * @param src   the source RGB byte pixel array.
     * @param lower the lower indices for the sub-array.
     * @param upper the upper indices for the sub-array.
     * @param op    if PixelOp.PUT, the sub-array pixels are put into the full RGBByPlanePixArray.
     *              Otherwise, the sub-array pixels are got from the full RGBByPlanePixArray.
     */
    SubRGBByPlanePixArray(final byte[] dst,
                          final RGBByPlanePixArray src,
                          final int[] lower,
                          final int[] upper,
                          final PixelOp op)
    {
        // Each plane holds one byte per pixel, so firstPixelOffset is both a pixel index and a
        // byte offset within a plane.
        super(dst, src.nDim, src.dims, src.dataType, lower, upper);

        // Now get the pixels
        if (ImageDebug.isOn())
        {
            System.err.println("ImageDebug: setting up a " + src.nDim +
                               "-dimensional SubRGBByPlanePixArray. Array dimensions:");
            for (int d = 0; d < src.nDim; d++)
            {
                System.err.println("ImageDebug: " + lower[d] + ".." +
                                   upper[d]);
            }
        }

        int[] pos = new int[10];
        byte[] subPixels = (byte[]) this.subArray.pixels;
        byte[] srcPixels = (byte[]) src.pixels;
        // one pass for each of the red, green and blue planes
        for (int plane = 0; plane < 3; plane++)
        {
            // Local copy, so every plane starts from the same offset. The plane itself is added as
            // plane * npixels at each access.
            int firstPixelOffset = this.firstPixelOffset;
            int elt = 0;
            for (int d = 0; d < this.subArray.nDim; d++)
                pos[d] = lower[d];
            while (elt < this.subArray.npixels)
            {
                if (op == PixelOp.PUT)
                    srcPixels[firstPixelOffset + plane * src.npixels] = subPixels[elt + plane * this.subArray.npixels];
                else
                    subPixels[elt + plane * this.subArray.npixels] = srcPixels[firstPixelOffset + plane * src.npixels];
                elt++;
                firstPixelOffset++;
                // The walk moves pixel by pixel, so unlike the row-wise loops the carry starts at
                // the last dimension.
                pos[this.subArray.nDim - 1]++;

                // stop when all the pixels in this plane have been transferred
                if (elt >= this.subArray.npixels)
                    break;

                for (int d = this.subArray.nDim - 1; d > 0; d--)
                {
                    if (pos[d] > upper[d])
                    {
                        pos[d] = lower[d];
                        pos[d - 1]++;
                        // When dimension d rolls over, skip the pixels of d outside the sub-range.
                        // For the last dimension, a full width of 256 and a sub width of 100 skip
                        // 156.
                        firstPixelOffset += this.nskip[d] * this.dimsize[d];
                    } // if
                } // for
            } // while
        } // for
    } // SubRGBByPlanePixArray(byte[], RGBByPlanePixArray, int[], int[], PixelOp)

    // Constructor

    /**
     * Builds a sub-array of RGB pixels by filling it, starting from a random-access-file.
     * The array is written to in the order of the dimensions
     * of the full array.
     *
     * @param dst    the destination byte array
     * @param raf    the random-access-file that holds the pixels
     * @param offset the byte offset in the file of the start of the pixel data (in the 0th plane).
     * @param nDim   the number of dimensions in the full image.
     * @param dims   the dimensions of the full image.
     * @param lower  the lower indices of the sub-array.
     * @param upper  the upper indices of the sub-array.
     * @param op     the operation type.
     * @throws IOException if there is a problem reading the pixels from the file.
     */
    SubRGBByPlanePixArray(final byte[] dst,
                          final RandomAccessFile raf,
                          final int offset,
                          final int nDim,
                          final int[] dims,
                          final int[] lower,
                          final int[] upper,
                          final PixelOp op)
            throws IOException
    {
        super(dst, nDim, dims, PixelDataType.RGB_BY_PLANE, lower, upper);

        // At one byte per pixel the full pixel count is also the plane's length in bytes. Held as
        // a long, it keeps plane * planeSize from overflowing.
        long planeSize = ImageUtils.getNPixels(nDim, dims); // size of the plane in bytes
        // At one byte per pixel this is also the byte count for each read or write.
        int rowPixels = upper[nDim - 1] - lower[nDim - 1] + 1; // number of pixels in the row within the sub-array

        if (ImageDebug.isOn())
        {
            if (op == PixelOp.PUT)
                System.err.println("ImageDebug: writing to random-access-file. Array dimensions:");
            else
                System.err.println("ImageDebug: filling array from random-access-file. Array dimensions:");
            for (int d = 0; d < nDim; d++)
                System.err.println("ImageDebug: " + lower[d] + ".." + upper[d]);
        } // if ImageDebug

        // initialise the random access file
        final long startByte = (long) offset + firstPixelOffset;
        if (ImageDebug.isOn())
        {
            System.err.println("ImageDebug: pixel data starts at byte " + offset + ".");
            System.err.println("ImageDebug: seeking to start of pixel " + firstPixelOffset + " in SubRGBByPlanePixArray: byte " +
                               startByte + ".");
        }

        // do a row-wise loop around the array reading the pixels in chunks as we go
        int[] pos = new int[10];  // current position being looked at in the overall full array: [x, y, ...]

        try
        {
            byte[] subPixels = (byte[]) this.subArray.pixels; // shortcut

            // one pass for each of the red, green and blue planes
            for (int plane = 0; plane < 3; plane++)
            {
                for (int d = 0; d < nDim; d++)
                    pos[d] = lower[d];

                if (ImageDebug.isOn())
                {
                    switch (plane)
                    {
                        case 0:
                            System.err.print("ImageDebug: seeking to red plane,");
                            break;
                        case 1:
                            System.err.print("ImageDebug: seeking to green plane,");
                            break;
                        case 2:
                            System.err.print("ImageDebug: seeking to blue plane,");
                            break;
                    }
                    System.err.println(" byte " + (startByte + (plane * planeSize)) + ".");
                }

                // seek to start of plane
                try
                {
                    // Each plane is sought directly, so the position left by the previous plane
                    // does not matter.
                    raf.seek(startByte + (plane * planeSize));
                }
                catch (IOException e)
                {
                    throw new IOException("cannot seek to start of pixel data: " + e.getMessage(), e); // throw again
                }

                // k counts bytes of the current plane within the sub-array and advances by whole
                // rows.
                for (int k = 0; k < this.subArray.npixels; )
                {
                    // read/write the row
                    if (op == PixelOp.PUT)
                        raf.write(subPixels, k + (plane * this.subArray.npixels), rowPixels);
                    else
                        raf.readFully(subPixels, k + (plane * this.subArray.npixels), rowPixels);

                    k += rowPixels;

                    // No skip follows the last row of a plane, so it never has to reach past the
                    // end of the file.
                    if (k < this.subArray.npixels)
                    {
                        // skip to next location to read
                        int rowSkip = this.nskip[nDim - 1] * this.dimsize[nDim - 1];
                        if (raf.skipBytes(rowSkip) != rowSkip)
                            throw new IOException("error skipping " + rowSkip + " bytes in disk file" +
                                                  " (" + ((op == PixelOp.PUT) ? "write" : "read") + ")");

                        // increment the row counter (2nd index)
                        if (nDim > 1)
                            pos[nDim - 2]++;

                        // If row counter rolled over, reset it:
                        //	account for the pixels we're not reading in the overall array:
                        //	calculate the offset in the dimension that is counting
                        for (int d = this.subArray.nDim - 2; d > 0; d--)
                        {
                            if (pos[d] > upper[d])
                            {
                                pos[d] = lower[d];
                                pos[d - 1]++;
                                final int dimSkip = this.nskip[d] * this.dimsize[d];
                                if (raf.skipBytes(dimSkip) != dimSkip)
                                    throw new IOException("error skipping " + dimSkip + " bytes in disk file" +
                                                          " (" + ((op == PixelOp.PUT) ? "write" : "read") + ")");
                            } // if counter rolled over
                        } // for d
                    } // if more pixels to read
                } // for k
            } // for plane
        }
        catch (EOFException e)
        {
            // Caught before IOException, its superclass.
            throw new IOException("unexpected EOF Exception reading from disk file");
        }
        catch (IOException e)
        {
            throw new IOException("I/O error reading pixel data from disk file", e);
        }
    } // SubRGBByPlanePixArray(byte[], RandomAccessFile, int, int, int[], int[], int[], PixelOp)

} // class SubRGBByPlanePixArray
