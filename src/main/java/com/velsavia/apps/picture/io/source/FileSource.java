/*
 * Opens a new FileInputStream on each call, so the file can be read again from any offset; its
 * name is its path.
 */
package com.velsavia.apps.picture.io.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture data in a file, named by its path.
 */
public class FileSource implements PictureSource
{
	private final File file;

	public FileSource(final File file)
	{
		this.file = file;
	}

	@Override
	public InputStream getInputStream(final long offset)
		throws IOException
	{
		final InputStream in = new FileInputStream(this.file);
		// Throws EOFException if the file ends before the offset.
		in.skipNBytes(offset);
		return in;
	}

	@Override
	public String getName()
	{
		return this.file.getPath();
	}
}
