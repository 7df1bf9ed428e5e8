package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The size of a pixel, in the image presentation information (Group 0x28).
 * <p>
 * It is stored as two big-endian doubles (16 bytes) in the order of the DICOM pixel spacing
 * (0028,0030) that this group carries: the row spacing (the y size) first, then the column
 * spacing (the x size).
 */
class PixelSize
{
	/**
	 * The x (column spacing) and y (row spacing) size of a pixel.
	 */
	final double x;
	final double y;

	/**
	 * Constructor: reads the pixel size from the file at the current position.
	 *
	 * @param file the file to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	PixelSize(final RandomAccessFile file)
			throws IOException
	{
		this.y = file.readDouble();
		this.x = file.readDouble();
	}

	/**
	 * Returns the pixel size in file order, as "y,x".
	 *
	 * @return the pixel size as text.
	 */
	@Override
	public String toString()
	{
		return this.y + "," + this.x;
	}
} // class PixelSize
