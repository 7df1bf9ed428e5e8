package com.velsavia.apps.picture.io.source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Picture data held in a byte array.
 */
public class ByteArrayInput implements PictureSource
{
	private final String name;
	private final byte[] bytes;

	/**
	 * Creates an unnamed source.
	 *
	 * @param bytes the picture data.
	 */
	public ByteArrayInput(final byte[] bytes)
	{
		this(null, bytes);
	}

	/**
	 * Creates a named source.
	 *
	 * @param name  the name of the data, or null.
	 * @param bytes the picture data.
	 */
	public ByteArrayInput(final String name, final byte[] bytes)
	{
		this.name = name;
		this.bytes = bytes;
	}

	@Override
	public InputStream getInputStream(final long offset)
	{
		final int start = (int) Math.min(offset, this.bytes.length);
		return new ByteArrayInputStream(this.bytes, start, this.bytes.length - start);
	}

	@Override
	public String getName()
	{
		return this.name;
	}
}
