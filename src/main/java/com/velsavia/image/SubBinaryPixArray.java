package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.util.BitSet;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Binary-pixel version of the typed file constructor in SubPixArray, whose switch has no BINARY
 * case. Each row is moved through a BitSet one row long.
 */
final class SubBinaryPixArray extends SubPixArray
{
    // Constructor

    /**
     * Creates a SubBinaryPixArray for a sub-array.
     *
     * @param dst   the destination pixel array.
     * @param src   the source pixel array.
     * @param lower the lower indices of the sub-array.
     * @param upper the upper indices of the sub-array.
     * @param op    if PixelOp.PUT, the sub-array pixels are put into the full BinaryPixArray.
     *              Otherwise, the sub-array pixels are got from the full BinaryPixArray.
     */
    SubBinaryPixArray(final Object dst,
                      final BinaryPixArray src,
                      final int[] lower,
                      final int[] upper,
                      final PixelOp op)
    {
        super(dst, src, lower, upper, op);
    } // SubBinaryPixArray(Object, BinaryPixArray, int[] ,int[], PixelOp)

    // Constructor

    /**
     * Fill a SubBinaryPixArray, starting from a random-access-file.
     * The SubBinaryPixArray is written into in the order of the dimensions of the full array.
     *
     * @param dst    the destination binary pixel array.
     * @param raf    the random-access-file to use.
     * @param offset the byte offset in the file of the first byte of the first pixel of the full image.
     * @param nDim   the number of dimensions in the full image.
     * @param dims   the dimension size of the full image.
     * @param lower  the lower indices for the sub-array.
     * @param upper  the upper indices for the sub-array.
     * @param op     the operation type.
     * @throws java.io.IOException if there is a problem reading the pixels from the file.
     */
    SubBinaryPixArray(final Object dst,
                      final RandomAccessFile raf,
                      final int offset,
                      final int nDim,
                      final int[] dims,
                      final int[] lower,
                      final int[] upper,
                      final PixelOp op)
            throws IOException
    {
        // The superclass wraps dst as a BinaryPixArray, so dst must be a BitSet.
        super(dst, nDim, dims, PixelDataType.BINARY, lower, upper);

        if (ImageDebug.isOn())
        {
            if (op == PixelOp.PUT)
                System.err.println("ImageDebug: writing to random-access-file. Array dimensions:");
            else
                System.err.println("ImageDebug: filling array from random-access-file. Array dimensions:");
            for (int d = 0; d < nDim; d++)
                System.err.println("ImageDebug: " + lower[d] + ".." + upper[d]);
        } // if ImageDebug

        // do a row-wise loop around the array reading the pixels in chunks as we go
        int elt = 0;          // counter in dst
        // Ten entries match the limit in subtractDims, which rejects an nDim of 10 or more.
        int[] pos = new int[10];  // current position being looked at in the overall full array: [x, y, ...]
        for (int d = 0; d < nDim; d++)
            pos[d] = lower[d];

        BitSet subPixels = (BitSet) this.subArray.pixels;
        // Pixels per row in the last, fastest-varying dimension; lower 2 and upper 5 give 4.
        int rowLength = upper[nDim - 1] - lower[nDim - 1] + 1;
        // One BitSet serves every row. On PUT all rowLength bits are set again before each write,
        // so no bits carry over from the previous row.
        BitSet set = new BitSet(rowLength);
        // Each row is found afresh by PixArray.seekToPix from its full-array position, so no byte
        // skips are made between rows.
        while (elt < this.subArray.nArrayElts)
        {
            // seek to pixel image data
            int seekToPix = PixArray.seekToPix(pos, raf, offset, PixelDataType.BINARY, nDim, dims);

            int k;
            if (op == PixelOp.PUT)
            {
                for (k = 0; k < rowLength; k++)
                    set.set(k, subPixels.get(elt++));
                try
                {
                    Output.BitSet(set, raf, seekToPix);
                }
                catch (IOException e)
                {
                    throw new IOException("couldn't write pixels for Binary image: " + e.getMessage() + "; (read-only image?)", e);
                }
            }
            else
            {
                try
                {
                    Input.BitSet(raf, set, seekToPix);
                }
                catch (IOException e)
                {
                    throw new IOException("couldn't read pixels for Binary image: " + e.getMessage(), e);
                }

                for (k = 0; k < rowLength; k++)
                    subPixels.set(elt++, set.get(k));
            }

            // stop when all the pixels have been transferred
            if (elt >= this.subArray.nArrayElts)
                break;

            // increment the row counter (2nd index)
            if (nDim > 1)
                pos[nDim - 2]++;

            // increment the other counters, handling overflow
            for (int d = this.subArray.nDim - 2; d > 0; d--)
            {
                // Carry like an odometer: a dimension past its upper index goes back to lower and
                // bumps the next slower one. pos[0] is never reset, because the loop ends on the
                // element count first.
                if (pos[d] > upper[d])
                {
                    pos[d] = lower[d];
                    pos[d - 1]++;
                }
            } // for
        } // while
    } // SubBinaryPixArray(Object, RandomAccessFile, int, int, int[], int[], int[], PixelOp)
} // SubBinaryPixArray
