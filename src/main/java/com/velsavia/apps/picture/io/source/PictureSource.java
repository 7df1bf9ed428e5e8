package com.velsavia.apps.picture.io.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of picture data that can be read more than once: a decoder first identifies the
 * format from the opening bytes, then reads the picture from the start again.
 */
public interface PictureSource
{
	/**
	 * Opens a stream on the data.
	 *
	 * @param offset the number of bytes from the start at which the stream begins.
	 * @return a new stream.
	 * @throws IOException if the data cannot be read.
	 */
	InputStream getInputStream(long offset) throws IOException;

	/**
	 * Gets the name of the source, such as its file name.
	 *
	 * @return the name, or null if it has none.
	 */
	String getName();
}
