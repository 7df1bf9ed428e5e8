package com.velsavia.dicom.header;

import com.velsavia.siemens.DoublePair;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The scroll offset of the image, in the shadow relationship information (Group 0x21): a pair of
 * doubles (16 bytes), shown as "first,second".
 */
class ScrollOffset extends DoublePair
{
	/**
	 * Constructor. Reads the pair of double-precision numbers from the given RandomAccessFile, at
	 * the current position.
	 *
	 * @param f the RandomAccessFile to read.
	 * @throws IOException if there was an I/O error reading the file.
	 */
	ScrollOffset(final RandomAccessFile f)
			throws IOException
	{
		super(f);
	}
} // class ScrollOffset
