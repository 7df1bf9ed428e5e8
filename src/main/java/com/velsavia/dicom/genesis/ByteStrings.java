package com.velsavia.dicom.genesis;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fixed-width text fields of a GE Genesis header.
 *
 */
abstract class ByteStrings
{
	/**
	 * Reads a fixed-width text field: exactly <code>length</code> bytes are read, the text ends at
	 * the first null byte, and surrounding white space is removed.
	 *
	 * @param file   the file, positioned at the start of the field.
	 * @param length the width of the field in bytes.
	 * @return the text of the field.
	 * @throws IOException if the field cannot be read.
	 */
	static String readString(final RandomAccessFile file, final int length)
			throws IOException
	{
		final byte[] bytes = new byte[length];
		file.readFully(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1).trim();
	}
} // class ByteStrings
