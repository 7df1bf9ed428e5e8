package com.velsavia.siemens;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to encapsulate a pair of double-precision floats.
 */
public class DoublePair
{
    double first;
    double second;

    /**
     * Constructor.  Reads the pair of double-precision numbers from the given RandomAccessFile, at the current position.
     * @param f the RandomAccessFile to read.
     * @throws IOException if there was an I/O error reading the file.
     */
    public DoublePair(RandomAccessFile f)
        throws IOException
    {
        // 16 bytes from the current position, first then second, both big-endian.
        this.first = f.readDouble();
        this.second = f.readDouble();
    }

    @Override
    public String toString()
    {
        // Formatted as "first,second" with no space.
        return Double.toString(this.first) + "," + Double.toString(this.second);
    }

}
