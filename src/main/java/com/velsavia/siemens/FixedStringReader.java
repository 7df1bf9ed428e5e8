package com.velsavia.siemens;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Static methods to support reading of Fixed_String types.
 */
public abstract class FixedStringReader
{
	/**
	 * Reads a Fixed String from the given RandomAccessFile, which is up to len bytes long.
	 * len + 1 bytes are consumed from the file.
	 *
	 * @param f   the RandomAccessFile to read.
	 * @param len the maximum length of the String.
	 * @return the String that was read, cut at the first null character and with trailing whitespace removed.
	 * @throws IOException if there was an IO error reading the file.
	 */
	public static String readFixedString(RandomAccessFile f,
								  int len)
			throws IOException
	{
		// Always consumes len + 1 bytes; for example, len 26 reads 27. Only the first len bytes
		// can appear in the result.
		byte[] bytes = new byte[len + 1];
		f.readFully(bytes);
		int i = 0;
		for (; i < len; i++)
		{
			if (bytes[i] == 0)
				break;
		}
		// The string stops at the first zero byte and uses the platform default charset.
		String s = new String(bytes, 0, i);
		int j = s.length();
		// Only trailing whitespace is removed. An all-blank field gives an empty string.
		while (j > 0 && Character.isWhitespace(s.charAt(j - 1)))
			j--;
		return s.substring(0, j);
	}

}
