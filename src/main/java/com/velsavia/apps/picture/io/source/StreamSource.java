package com.velsavia.apps.picture.io.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picture data read from a stream. The stream is read to its end at once, so that the data can
 * be read again from the start.
 */
public class StreamSource extends ByteArrayInput
{
	/**
	 * Reads a stream; the stream is not closed.
	 *
	 * @param in   the stream.
	 * @param name the name of the data, or null.
	 * @throws IOException if the stream cannot be read.
	 */
	public StreamSource(final InputStream in, final String name)
		throws IOException
	{
		super(name, in.readAllBytes());
	}
}
