package com.velsavia.dicom.header;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the fixed-width text fields of a Siemens header.
 *
 */
abstract class DicomStringReader
{
	/**
	 * Reads a fixed-width text field: exactly <code>length</code> bytes are read, the text ends at
	 * the first null byte, and trailing white space is removed.
	 *
	 * @param file   the file to read, positioned at the start of the field.
	 * @param length the width of the field in bytes.
	 * @return the text of the field.
	 * @throws IOException if the field could not be read.
	 */
	static String read(final RandomAccessFile file, final int length)
			throws IOException
	{
		final byte[] bytes = new byte[length];
		file.readFully(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0)
			end++;
		while (end > 0 && (bytes[end - 1] == ' ' || Character.isWhitespace((char)(bytes[end - 1] & 0xff))))
			end--;
		return new String(bytes, 0, end, java.nio.charset.StandardCharsets.ISO_8859_1);
	}
} // class DicomStringReader
